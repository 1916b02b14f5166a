/*
 * Reads and writes task records through the database handler and publishes them as flows that
 * re-query the database each time the Tasks update trigger emits. The re-query runs on the IO
 * dispatcher, and unchanged results are dropped before they reach collectors. Reads split the
 * records into the my_tasks and other_tasks collections, sort each with one of two comparators,
 * and convert them to TaskModel. Writes and deletes are passed straight to the handler.
 */
package com.vallelix.storage.repository.task

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoDispatcher
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.module.data.model.domain.toTasksModelList
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class TaskRepository(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {

    fun observeAll(networkEid: String, sortByDueDate: Boolean): Flow<TaskCollections> {
        // Every trigger emission re-reads both collections; flowOn moves that upstream map onto
        // the IO dispatcher, and distinctUntilChanged compares whole TaskCollections with equals.
        return dbUpdateTrigger.observeCo(DBUpdateTriggerIndex.Tasks)
            .map { getTasks(networkEid, sortByDueDate) }
            .distinctUntilChanged()
            .flowOn(ioDispatcher)
    }

    fun observeSingle(networkEid: String, taskEid: String): Flow<Optional<TaskModel>> {
        return dbUpdateTrigger.observeCo(DBUpdateTriggerIndex.Tasks)
            .map { getTask(networkEid, taskEid).toOptional() }
            .distinctUntilChanged()
            .flowOn(ioDispatcher)
    }

    fun saveMultiple(networkEid: String, messages: List<MessageResponse>, collectionType: TasksCollectionType) {
        // The temp collection is cleared before the bulk write, so tasks stored by saveSingle do
        // not survive the next full save.
        dbHandler.deleteTasks(TasksCollectionType.TEMP_TASKS.value)
        dbHandler.setTasks(networkEid, messages, collectionType.value)
    }

    fun saveSingle(networkEid: String, message: MessageResponse) {
        // Single saves go into temp_tasks, which getTasks never reads; they do not appear in
        // observeAll results.
        dbHandler.replaceTask(networkEid, message, TasksCollectionType.TEMP_TASKS.value)
    }

    fun deleteSingle(taskEid: String) {
        dbHandler.deleteTask(taskEid)
    }

    fun updateTaskStatus(
        networkEid: String,
        messageEid: String,
        isCompleted: Boolean,
        fromUser: UserResponse? = null,
        completedTimestamp: Date? = null
    ) {
        dbHandler.updateTaskStatus(
            networkEid,
            messageEid,
            isCompleted,
            fromUser,
            completedTimestamp
        )
    }

    // Open tasks first; completed ones by completion time, others by creation time, newest first
    private val tasksComparator = compareBy<MessageResponse> { it.isCompleted }
        .thenComparator { task1, task2 ->
            if (task1.isCompleted && task2.isCompleted) {
                // The arguments are swapped so the latest completion comes first. Because
                // compareValues ranks null lowest, a completed task with no completedAt sorts
                // after the dated ones.
                compareValues(task2.completedAt, task1.completedAt)
            } else {
                // Only open pairs reach this branch, because the isCompleted key has already
                // ordered mixed pairs.
                compareValues(task2.created, task1.created)
            }
        }

    // Open tasks first; tasks with a due date before those without, then by due date, then newest first
    private val tasksComparatorByDueDate = compareBy<MessageResponse> { it.isCompleted }
        .thenComparator { task1: MessageResponse, task2: MessageResponse ->
            when {
                task1.isCompleted && task2.isCompleted -> {
                    compareValues(task2.completedAt, task1.completedAt)
                }
                else -> compareValues(task1.dueDate == null, task2.dueDate == null)
            }
        }
        .thenComparator { task1: MessageResponse, task2: MessageResponse ->
            when {
                task1.isCompleted && task2.isCompleted -> {
                    compareValues(task2.completedAt, task1.completedAt)
                }
                task1.dueDate == null && task2.dueDate == null -> {
                    compareValues(task2.created, task1.created)
                }
                // Equal due dates fall back to creation time, newest first, just as when neither
                // task has a due date.
                task1.dueDate == task2.dueDate -> {
                    compareValues(task2.created, task1.created)
                }
                else -> compareValues(task1.dueDate, task2.dueDate)
            }
        }

    internal fun getTasks(
        networkEid: String,
        sortByDueDate: Boolean
    ): TaskCollections {
        // The flag only chooses the comparator; both branches read the same two collections.
        return if (sortByDueDate) {
            TaskCollections(
                getSortedTasksCollectionByDueDate(networkEid, TasksCollectionType.MY_TASKS),
                getSortedTasksCollectionByDueDate(networkEid, TasksCollectionType.OTHER_TASKS)
            )
        } else {
            TaskCollections(
                getSortedTasksCollection(networkEid, TasksCollectionType.MY_TASKS),
                getSortedTasksCollection(networkEid, TasksCollectionType.OTHER_TASKS)
            )
        }
    }

    private fun getSortedTasksCollection(
        networkEid: String, type: TasksCollectionType
    ): List<TaskModel> {
        return dbHandler.getTasks(networkEid, type.value)
            .sortedWith(tasksComparator).toTasksModelList()
    }

    private fun getSortedTasksCollectionByDueDate(
        networkEid: String,
        type: TasksCollectionType
    ): List<TaskModel> {
        return dbHandler.getTasks(networkEid, type.value)
            .sortedWith(tasksComparatorByDueDate).toTasksModelList()
    }

    internal fun getTask(
        networkEid: String,
        taskEid: String
    ): TaskModel? {
        // This returns null when the handler finds no record; otherwise the legacy message is
        // converted to a TaskModel.
        return dbHandler.getTask(networkEid, taskEid)?.let { TaskModel.fromLegacyMessage(it) }
    }

    @Suppress("MemberVisibilityCanPrivate")
    data class TaskCollections(
        val myTasks: List<TaskModel>,
        val otherTasks: List<TaskModel>
    )

    /**
     * Each value is the collection key passed to the database handler.
     */
    enum class TasksCollectionType(val value: String) {
        MY_TASKS("my_tasks"),
        OTHER_TASKS("other_tasks"),
        TEMP_TASKS("temp_tasks");
    }
}
