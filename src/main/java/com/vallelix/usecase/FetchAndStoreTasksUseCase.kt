package com.vallelix.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.storage.repository.task.TaskRepository.TasksCollectionType

/**
 * Fetches a task collection from the server and stores it in place of the stored one: my tasks
 * (assigned to the active user or a group of theirs) or other tasks (created by them for others).
 */
class FetchAndStoreTasksUseCase(
    private val taskService: TaskService,
    private val taskRepository: TaskRepository
) {
    suspend fun getMyTasks(networkEid: String) = fetchAndStore(networkEid, TasksCollectionType.MY_TASKS)

    suspend fun getOtherTasks(networkEid: String) = fetchAndStore(networkEid, TasksCollectionType.OTHER_TASKS)

    /**
     * If getTasks throws, saveMultiple is skipped and the stored collection stays as it was.
     */
    private suspend fun fetchAndStore(networkEid: String, collection: TasksCollectionType) {
        // The enum's value is what getTasks receives as the collection name.
        val tasks = taskService.getTasks(networkEid, collection.value)
        taskRepository.saveMultiple(networkEid, tasks, collection)
    }
}
