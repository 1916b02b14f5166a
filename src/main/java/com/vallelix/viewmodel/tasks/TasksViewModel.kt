/*
 * Turns the screen's calls into actions posted to CoViewModel, each carrying the network eid, and
 * folds the results that come back into a single TasksState. That state holds two parallel
 * collections, "my" tasks and "other" tasks, each with its own loading and refreshing flags, plus
 * one-shot error and new-tasks signals. On LoadingSucceeded, the domain tasks are mapped to UI
 * items with labels, avatar and permission flags. A feedback item can be put at the top of each
 * list.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.module.data.model.domain.HasTaskModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.ui.fragments.tasks.TaskType
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.rx.OneShot
import java.net.URL

class TasksViewModel constructor(
    private val interactor: TasksInteractor,
    sharedStorageUtils: SharedStorageUtils,
    val stringProvider: StringProvider
) : CoViewModel<TasksAction, TasksResult, TasksState>(interactor) {

    /**
     * Read once at construction with !!, so building the view model throws if storage holds no
     * network eid. Every action below uses this stored value.
     */
    private var networkEid: String = sharedStorageUtils.networkEid!!

    /**
     * Read from the interactor on each access rather than cached, so it always reflects the
     * interactor's current setting.
     */
    val showingOnlyPendingTasks: Boolean
        get() = interactor.showOnlyPendingTasks

    /**
     * Both collections start with isLoading and isEmpty set to true, so the first render shows
     * loading rather than an empty list. The fourth argument is passed by position, not by name.
     */
    override fun getDefaultState() = TasksState(
        myTasksState = TasksState.TasksCollectionState(
            tasks = emptyList(),
            isLoading = true,
            isRefreshing = false,
            OneShot.empty(),
            isEmpty = true
        ),
        otherTasksState = TasksState.TasksCollectionState(
            tasks = emptyList(),
            isLoading = true,
            isRefreshing = false,
            OneShot.empty(),
            isEmpty = true
        ),
        error = OneShot.empty(),
        newTasksAvailable = OneShot.empty()
    )

    /**
     * Each branch returns a copy and leaves the other collection untouched. A collection-specific
     * Error clears that collection's loading and refreshing flags but keeps its tasks. The general
     * Error only sets the one-shot error and changes no flags.
     */
    override fun stateReducer(): (TasksState, TasksResult) -> TasksState = { state, result ->
        when (result) {
            is TasksResult.MyTasks.Error ->
                state.copy(
                    error = OneShot(result.throwable),
                    myTasksState = state.myTasksState.copy(isLoading = false, isRefreshing = false)
                )

            is TasksResult.OtherTasks.Error ->
                state.copy(
                    error = OneShot(result.throwable),
                    otherTasksState = state.otherTasksState.copy(
                        isLoading = false,
                        isRefreshing = false
                    )
                )

            is TasksResult.MyTasks.LoadingStarted ->
                if (result.isRefreshing) {
                    // A refresh sets only isRefreshing and leaves isLoading as it was. For
                    // example, a pull-to-refresh on a loaded list keeps isLoading false.
                    state.copy(myTasksState = state.myTasksState.copy(isRefreshing = true))
                } else {
                    state.copy(myTasksState = state.myTasksState.copy(isLoading = true))
                }

            is TasksResult.OtherTasks.LoadingStarted ->
                if (result.isRefreshing) {
                    state.copy(otherTasksState = state.otherTasksState.copy(isRefreshing = true))
                } else {
                    state.copy(otherTasksState = state.otherTasksState.copy(isLoading = true))
                }

            // LoadingFinished clears both flags whichever one was set, so one result ends either a
            // first load or a refresh.
            TasksResult.MyTasks.LoadingFinished ->
                state.copy(myTasksState = state.myTasksState.copy(isLoading = false, isRefreshing = false))

            TasksResult.OtherTasks.LoadingFinished ->
                state.copy(otherTasksState = state.otherTasksState.copy(isLoading = false, isRefreshing = false))

            is TasksResult.LoadingSucceeded -> {
                // Both collections are replaced from a single result. isEmpty comes from the
                // domain list before the feedback item is added. With no tasks, active feedback
                // and a URL, tasks is [feedback] while isEmpty stays true.
                state.copy(
                    myTasksState = state.myTasksState.copy(
                        tasks = toUiModel(result.myTasks, result.activeUserEid, true)
                            .addFeedbackIfNecessary(result.isFeedbackActive, result.feedbackUrl),
                        isEmpty = result.myTasks.isEmpty()
                    ),
                    otherTasksState = state.otherTasksState.copy(
                        tasks = toUiModel(result.otherTasks, result.activeUserEid, false)
                            .addFeedbackIfNecessary(result.isFeedbackActive, result.feedbackUrl),
                        isEmpty = result.otherTasks.isEmpty()
                    )
                )
            }

            // Each signal is a fresh OneShot, so a repeated NewTasksAvailable is delivered again.
            TasksResult.NewTasksAvailable ->
                state.copy(newTasksAvailable = OneShot(Unit))

            is TasksResult.Error ->
                state.copy(error = OneShot(result.throwable))
        }
    }

    fun loadData() = postAction(TasksAction.SubscribeToData(networkEid))

    /**
     * The fetch and refresh calls differ only in the isRefreshing flag carried by the action.
     */
    fun fetchMyTasksData() =
        postAction(TasksAction.LoadMyTasksData(networkEid, isRefreshing = false))

    fun fetchOtherTasksData() =
        postAction(TasksAction.LoadOtherTasksData(networkEid, isRefreshing = false))

    fun refreshMyTasksData() =
        postAction(TasksAction.LoadMyTasksData(networkEid, isRefreshing = true))

    fun refreshOtherTasksData() =
        postAction(TasksAction.LoadOtherTasksData(networkEid, isRefreshing = true))

    /**
     * markedAsCompleted is the status to set, not the current one.
     */
    fun updateTaskStatus(taskEid: String, markedAsCompleted: Boolean) =
        postAction(TasksAction.UpdateStatus(networkEid, taskEid, markedAsCompleted))

    fun showCompletedTasks() = postAction(TasksAction.ShowCompletedTasks)

    fun hideCompletedTasks() = postAction(TasksAction.HideCompletedTasks)

    fun deleteMyTask(taskEid: String) = postAction(TasksAction.DeleteMyTask(networkEid, taskEid))

    fun deleteOtherTask(taskEid: String) = postAction(TasksAction.DeleteOtherTask(networkEid, taskEid))

    /**
     * isMyTasks picks between the creator-based label and avatar (my tasks) and the assignee-based
     * ones (other tasks).
     */
    private fun toUiModel(tasks: List<TaskModel>, activeUserEid: String, isMyTasks: Boolean) =
        tasks.map { taskModel ->
            val isTaskAssignedToUser = taskModel.recipients.any { it.eid == activeUserEid }
            // This is matched with contains on the whole permissions string, without splitting it.
            val hasTaskCompletePermission = taskModel.permissions
                .contains(MessageModel.MessagePermission.CHANGE_TASK_STATUS.permission)
            // The permissions string is split on commas and each entry is compared exactly. A
            // string "a,b" gives the entries "a" and "b"; no whitespace is trimmed.
            val hasDeletePermission = taskModel.permissions
                .split(",")
                .contains(MessageModel.MessagePermission.DELETE.permission)
            val hasEditPermission = taskModel.permissions
                .split(",")
                .contains(MessageModel.MessagePermission.EDIT.permission)
            // Only the first recipient is used; this is null when there are no recipients.
            val assigneeName = taskModel.recipients.firstOrNull()?.name

            val isTaskAuthoredByCurrentUser = taskModel.authorEid == activeUserEid
            // A null completedBy compares null with a non-null eid, so the result is false.
            val isTaskCompletedByCurrentUser = taskModel.completedBy?.eid == activeUserEid
            val completedByName = taskModel.completedBy?.name?.fullName

            val taskAssigneeLabel = if (isMyTasks) {
                if (isTaskAuthoredByCurrentUser) {
                    stringProvider.createdByMeLabel
                } else {
                    stringProvider.getCreatedByLabel(taskModel.authorName)
                }
            } else {
                getTaskAssigneeLabel(taskModel.taskType, isTaskAssignedToUser, assigneeName)
            }

            val taskCompletedByLabel = getTaskCompletedByLabel(
                taskType = taskModel.taskType,
                isTaskCompletedByCurrentUser = isTaskCompletedByCurrentUser,
                isTaskAuthoredByCurrentUser = isTaskAuthoredByCurrentUser,
                numAssignees = taskModel.numAssignees,
                numCompleted = taskModel.numCompleted,
                completedByName = completedByName
            )

            // showContextMenu is on when either delete or edit is allowed, and canBeDeleted
            // mirrors the delete permission. The shared and split labels show only in the
            // other-tasks list.
            TaskUiModel.TaskItemUiModel(
                eid = taskModel.eid,
                title = taskModel.title,
                isCompleted = taskModel.isCompleted,
                taskAssigneeLabel = taskAssigneeLabel,
                taskCompletedByLabel = taskCompletedByLabel,
                showCompleteCheckbox = hasTaskCompletePermission,
                showAttachmentLabel = taskModel.numAttachments > 0,
                showSharedTaskLabel = !isMyTasks && taskModel.taskType == HasTaskModel.Type.SHARED,
                showSplitTaskLabel = !isMyTasks && taskModel.taskType == HasTaskModel.Type.SPLIT,
                avatarUrl = if (isMyTasks) {
                    // In the other-tasks list the avatar is the first recipient's thumbnail, which
                    // is null with no recipients.
                    taskModel.authorAvatar
                } else {
                    taskModel.recipients.firstOrNull()?.thumbnailUrl
                },
                dueDate = taskModel.dueDate,
                taskType = TaskType.fromDomain(taskModel.taskType),
                showContextMenu = hasDeletePermission || hasEditPermission,
                hasDeletePermission = hasDeletePermission,
                hasEditPermission = hasEditPermission,
                canBeDeleted = hasDeletePermission
            )
        }

    private fun getTaskAssigneeLabel(
        taskType: HasTaskModel.Type?,
        isTaskAssignedToUser: Boolean,
        assigneeName: String?
    ): String? = when (taskType) {
        // INDIVIDUAL and UNKNOWN share the individual label, which also gets whether the task is
        // assigned to the active user. A null type falls to else and gives no label.
        HasTaskModel.Type.INDIVIDUAL, HasTaskModel.Type.UNKNOWN ->
            stringProvider.getIndividualTaskAssigneeLabel(isTaskAssignedToUser, assigneeName)
        HasTaskModel.Type.SHARED -> stringProvider.getSharedTaskAssigneeLabel(assigneeName)
        HasTaskModel.Type.SPLIT -> stringProvider.getSplitTaskAssigneeLabel(assigneeName)
        else -> null
    }

    private fun getTaskCompletedByLabel(
        taskType: HasTaskModel.Type?,
        isTaskCompletedByCurrentUser: Boolean,
        isTaskAuthoredByCurrentUser: Boolean,
        numAssignees: Int,
        numCompleted: Int,
        completedByName: String?
    ): String? = when (taskType) {
        // Only SHARED and SPLIT produce a completed-by label, and every other type gives null.
        HasTaskModel.Type.SHARED -> stringProvider.getSharedCompletedByLabel(isTaskCompletedByCurrentUser, completedByName)
        HasTaskModel.Type.SPLIT -> {
            // A split task shows its progress only to its author. For example, numAssignees 3 and
            // numCompleted 1 are passed as they are to the string provider.
            if (isTaskAuthoredByCurrentUser) {
                stringProvider.getSplitTaskCompletedByLabel(numAssignees, numCompleted)
            } else {
                null
            }
        }
        else -> null
    }

    // Puts the feedback item in front of the tasks when feedback is active and has a URL
    private fun List<TaskUiModel>.addFeedbackIfNecessary(isFeedbackActive: Boolean, feedbackUrl: URL?): List<TaskUiModel> =
        if (isFeedbackActive && feedbackUrl != null) {
            // This runs separately on each collection, so with feedback active both lists start
            // with their own feedback item.
            listOf(TaskUiModel.TaskFeedbackUiModel(feedbackUrl)).plus(this)
        } else {
            this
        }
}
