package com.vallelix.viewmodel.tasks

import com.vallelix.ui.models.TaskFileAttachmentUiModel
import com.vallelix.viewmodel.rx.Action

/** What the task detail screen asks TaskDetailInteractor to do; link taps go as MessageDetailAction. */
sealed class TaskDetailAction : Action {
    /** Shows the stored task, and again whenever it changes. */
    data class LoadTask(val networkEid: String, val taskEid: String) : TaskDetailAction()

    /** Gets the task from the API; isRefreshing tells a pull to refresh from a first load. */
    data class FetchTask(val networkEid: String, val taskEid: String, val isRefreshing: Boolean) : TaskDetailAction()

    /**
     * isCompleted is the status asked for. Several of these may run at once, because
     * statusProcessor uses flatMap.
     */
    data class UpdateStatus(val networkEid: String, val taskEid: String, val isCompleted: Boolean) : TaskDetailAction()

    /**
     * A later delete cancels an earlier one that is still running, because deleteProcessor uses
     * switchMap.
     */
    data class DeleteTask(val networkEid: String, val taskEid: String) : TaskDetailAction()

    /**
     * An image opens the images screen. Any other file is downloaded once storage may be written.
     */
    data class FileClicked(
        val networkEid: String,
        val taskEid: String,
        val attachment: TaskFileAttachmentUiModel
    ) : TaskDetailAction()
}
