package com.vallelix.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.storage.repository.task.TaskRepository

class DeleteTaskUseCase(
    private val taskService: TaskService,
    private val taskRepository: TaskRepository
) {
    /** Deletes the task on the server, then the stored copy; a refused delete keeps it stored. */
    suspend fun execute(networkEid: String, taskEid: String) {
        taskService.deleteTask(networkEid, taskEid)
        // Order matters: deleting locally first would hide a task the server still keeps.
        taskRepository.deleteSingle(taskEid)
    }
}
