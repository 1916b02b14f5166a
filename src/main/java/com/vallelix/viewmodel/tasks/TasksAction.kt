package com.vallelix.viewmodel.tasks

/** What the tasks screen asks TasksInteractor to do. */
sealed class TasksAction {
    data class SubscribeToData(val networkEid: String) : TasksAction()

    /** isRefreshing tells a pull to refresh from a first load. */
    data class LoadMyTasksData(val networkEid: String, val isRefreshing: Boolean) : TasksAction()

    /**
     * The counterpart of LoadMyTasksData for the other tasks list.
     */
    data class LoadOtherTasksData(val networkEid: String, val isRefreshing: Boolean) : TasksAction()

    /**
     * isCompleted is the status asked for.
     */
    data class UpdateStatus(val networkEid: String, val taskEid: String, val isCompleted: Boolean) : TasksAction()

    object ShowCompletedTasks : TasksAction()

    object HideCompletedTasks : TasksAction()

    data class DeleteMyTask(val networkEid: String, val taskEid: String) : TasksAction()

    data class DeleteOtherTask(val networkEid: String, val taskEid: String) : TasksAction()
}
