/*
 * Sends an edited task's title, description, optional due time and attachment ids to the server as
 * a single update request. Nothing is written locally.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.extensions.toIsoString
import com.vallelix.module.data.model.api.request.MessageAttachmentRequest
import com.vallelix.module.data.model.api.request.UpdateTaskRequest
import java.time.LocalDateTime

class UpdateTaskUseCase(private val taskService: TaskService) {

    suspend fun execute(
        networkEid: String,
        taskEid: String,
        title: String,
        attachmentEids: List<String>,
        time: LocalDateTime?,
        description: String
    ) {
        // A null time stays null in the request rather than being formatted.
        val date = time?.toIsoString()
        val attachments = attachmentEids.map { MessageAttachmentRequest(it) }

        val updateTaskRequest =
            UpdateTaskRequest("task", date, title, attachments, description)
        taskService.updateTask(networkEid, taskEid, updateTaskRequest)
    }
}
