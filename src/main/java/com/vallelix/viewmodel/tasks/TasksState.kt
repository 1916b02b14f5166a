/*
 * Holds the tasks screen state: one collection state each for my tasks and other tasks, plus error
 * and new-tasks signals wrapped in OneShot.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.ui.models.TaskUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

data class TasksState(
    val myTasksState: TasksCollectionState,
    val otherTasksState: TasksCollectionState,
    val error: OneShot<Throwable>,
    val newTasksAvailable: OneShot<Unit>
) : UiStateWithId by UiStateWithIdDelegate() {

    /**
     * Loading, refreshing and emptiness are separate flags beside the list, so isEmpty is not
     * derived from tasks here.
     */
    data class TasksCollectionState(
        val tasks: List<TaskUiModel>,
        val isLoading: Boolean,
        val isRefreshing: Boolean,
        val resetScrollPosition: OneShot<Unit>,
        val isEmpty: Boolean
    )
}
