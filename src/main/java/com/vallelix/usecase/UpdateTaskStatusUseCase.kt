package com.vallelix.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.task.TaskRepository
import java.util.Date

class UpdateTaskStatusUseCase(
    private val taskService: TaskService,
    private val taskRepository: TaskRepository,
    private val dbHandler: IDBHandler
) {

    /**
     * Updates the task status locally first, then on the server; if either step fails, flips the
     * local status back and rethrows the failure.
     */
    suspend fun execute(networkEid: String, taskEid: String, completed: Boolean) {
        // The active user is recorded as completer only when completing; reopening clears it.
        val completedByUser = if (completed) dbHandler.getActiveProfileUser() else null
        // The stored task, whose completer and completion date a failed update puts back
        val previousTask = dbHandler.getTask(networkEid, taskEid)
        val result = runCatching {
            val completedAt = if (completed) Date() else null
            taskRepository.updateTaskStatus(
                networkEid,
                taskEid,
                completed,
                completedByUser,
                completedAt
            )
            if (completed) {
                taskService.markCompleted(networkEid, taskEid)
            } else {
                taskService.markOngoing(networkEid, taskEid)
            }
        }

        // Revert the local status when the update failed
        if (result.isFailure) {
            taskRepository.updateTaskStatus(
                networkEid,
                taskEid,
                !completed,
                previousTask?.embedded?.completedBy,
                previousTask?.completedAt
            )
        }
        result.getOrThrow()
    }
}
