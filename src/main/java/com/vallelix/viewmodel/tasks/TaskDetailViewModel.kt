/*
 * Presents one task on the task detail screen. Its public methods post actions to
 * TaskDetailInteractor, and the reducer folds each result into a TaskDetailState that the screen
 * observes. The task and the loading flags carry over from state to state, while each event lasts
 * one state only. The stored message is mapped to a TaskDetailUiModel here, with labels,
 * permissions and attachments derived from it. onFileClicked relies on the task id that loadData
 * stored.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.HasTaskModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.ui.fragments.tasks.TaskType
import com.vallelix.ui.models.Body
import com.vallelix.ui.models.TaskDetailUiModel
import com.vallelix.ui.models.TaskFileAttachmentUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.rx.RxViewModel
import java.net.URLConnection
import java.text.DateFormat

class TaskDetailViewModel(
    interactor: TaskDetailInteractor,
    private val sharedStorageUtils: SharedStorageUtils,
    private val stringProvider: StringProvider
) : RxViewModel<Action, Result, TaskDetailState>(interactor) {

    /**
     * Read anew for each action, so a missing network id is passed as an empty string, never as
     * null.
     */
    private val networkEid: String
        get() = sharedStorageUtils.networkEid.orEmpty()

    /** The task loadData shows, whose attachments onFileClicked opens. */
    private var taskEid = ""

    /**
     * The reducer also uses this as the base of every new state, so each event here must start
     * empty.
     */
    override fun getDefaultState() = TaskDetailState(
        task = null,
        isLoading = false,
        isRefreshing = false,
        taskDeleted = OneShot.empty(),
        requestStoragePermission = OneShot.empty(),
        showSnackbar = OneShot.empty(),
        openImagesScreen = OneShot.empty(),
        error = OneShot.empty(),
        navigateTo = OneShot.empty()
    )

    /**
     * Every new state starts without the previous one's events: the screen takes an event once
     * per state, so an event kept in a later state would be shown again.
     */
    override fun stateReducer(): (TaskDetailState, Result) -> TaskDetailState = { previous, result ->
        val state = getDefaultState().copy(task = previous.task, isLoading = previous.isLoading, isRefreshing = previous.isRefreshing)
        when (result) {
            is TaskDetailResult.TaskLoaded -> state.copy(task = toUiModel(result.task, result.activeUserEid))
            is TaskDetailResult.LoadingStarted ->
                if (result.isRefreshing) state.copy(isRefreshing = true) else state.copy(isLoading = true)
            // Clears both flags, whichever one was set. For example, fetchData then refreshData
            // sets isLoading and isRefreshing; switchMap drops the first fetch, and the refresh's
            // LoadingFinished sets both to false.
            TaskDetailResult.LoadingFinished -> state.copy(isLoading = false, isRefreshing = false)
            TaskDetailResult.TaskDeleted -> state.copy(taskDeleted = OneShot(Unit))
            is TaskDetailResult.OpenImagesScreen -> state.copy(openImagesScreen = OneShot(result.args))
            is TaskDetailResult.Error -> state.copy(error = OneShot(result.throwable), isLoading = false, isRefreshing = false)
            // The four MessageDetailResult cases come from the message actions delegate. A
            // delegate Error leaves the loading flags as they are, unlike TaskDetailResult.Error.
            // Any result not matched falls to else and only clears the previous events.
            MessageDetailResult.RequestStoragePermission -> state.copy(requestStoragePermission = OneShot(Unit))
            MessageDetailResult.FileDownloadStarted -> state.copy(showSnackbar = OneShot(TaskDetailState.SnackbarType.DOWNLOAD_STARTED))
            is MessageDetailResult.Navigation -> state.copy(navigateTo = OneShot(result.navigateTo))
            is MessageDetailResult.Error -> state.copy(error = OneShot(result.throwable))
            else -> state
        }
    }

    /**
     * The id is stored before posting so that later file taps refer to this task. Calling this
     * again with another id makes the interactor's switchMap drop the previous task's stream.
     */
    fun loadData(taskEid: String) {
        this.taskEid = taskEid
        postAction(TaskDetailAction.LoadTask(networkEid, taskEid))
    }

    /**
     * fetchData and refreshData differ only in isRefreshing, which picks the loading flag the
     * reducer sets.
     */
    fun fetchData(taskEid: String) = postAction(TaskDetailAction.FetchTask(networkEid, taskEid, isRefreshing = false))

    fun refreshData(taskEid: String) = postAction(TaskDetailAction.FetchTask(networkEid, taskEid, isRefreshing = true))

    fun updateTaskStatus(taskEid: String, isCompleted: Boolean) =
        postAction(TaskDetailAction.UpdateStatus(networkEid, taskEid, isCompleted))

    /**
     * This one takes networkEid as an argument; the other methods read the stored one.
     */
    fun deleteTask(networkEid: String, taskEid: String) = postAction(TaskDetailAction.DeleteTask(networkEid, taskEid))

    /**
     * Uses the taskEid last given to loadData, which is empty before the first call.
     */
    fun onFileClicked(attachment: TaskFileAttachmentUiModel) =
        postAction(TaskDetailAction.FileClicked(networkEid, taskEid, attachment))

    fun handleUrlClick(url: String) = postAction(MessageDetailAction.HandleUrlClick(url))

    /**
     * The first recipient is the assignee (a user or a group). Split tasks count who completed
     * their part; edit and delete follow the task's permissions; only the task's author may
     * duplicate it (having created it, they may create tasks).
     */
    private fun toUiModel(message: MessageResponse, activeUserEid: String?): TaskDetailUiModel {
        val task = TaskModel.fromLegacyMessage(message)
        // The result is tested below by exact membership: "a,b" splits into [a, b], and an empty
        // string gives one empty entry.
        val permissions = task.permissions.split(",")
        // With no recipients, every assigned-to field is null. A recipient that is neither a user
        // nor a group still gives a label and an avatar, but no eid.
        val assignee = task.recipients.firstOrNull()
        val isSplitTask = task.taskType == HasTaskModel.Type.SPLIT
        return TaskDetailUiModel(
            eid = task.eid,
            title = task.title,
            isCompleted = task.isCompleted,
            authorName = task.authorName,
            dateCreated = task.created?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) },
            assignedToUserEid = assignee?.takeIf { it.type == RecipientModel.Type.USER }?.eid,
            assignedToGroupEid = assignee?.takeIf { it.type == RecipientModel.Type.GROUP }?.eid,
            assignedToLabel = assignee?.name,
            assignedToAvatarUrl = assignee?.thumbnailUrl,
            completedByEid = task.completedBy?.eid,
            completedByLabel = task.completedBy?.name?.fullName,
            completedByAvatarUrl = task.completedBy?.avatarUrl,
            completedByMultipleLabel = if (isSplitTask) {
                // For a split task with 5 assignees and 2 completed, the label is built from (5,
                // 2), completedByCount is 2 and notCompletedByCount is 3. coerceAtLeast keeps the
                // last at 0 if more completions than assignees are reported.
                stringProvider.getSplitTaskCompletedByLabel(task.numAssignees, task.numCompleted)
            } else {
                null
            },
            isAllowedToChangeStatus = MessageModel.MessagePermission.CHANGE_TASK_STATUS.permission in permissions,
            attachments = message.attachments.orEmpty().map {
                // mimeType is guessed from the name's extension alone, so it is null for a
                // nameless attachment or an unknown extension.
                TaskFileAttachmentUiModel(
                    eid = it.eid,
                    name = it.name.orEmpty(),
                    url = it.url,
                    mimeType = it.name?.let(URLConnection::guessContentTypeFromName),
                    isImage = it.type == TaskDetailInteractor.IMAGE
                )
            },
            isShowSplitTask = isSplitTask,
            completedByCount = task.numCompleted,
            notCompletedByCount = (task.numAssignees - task.numCompleted).coerceAtLeast(0),
            dueDate = task.dueDate,
            canEditTask = MessageModel.MessagePermission.EDIT.permission in permissions,
            canDeleteTask = MessageModel.MessagePermission.DELETE.permission in permissions,
            canDuplicateTask = activeUserEid != null && task.authorEid == activeUserEid,
            description = task.description.ifEmpty { null },
            taskType = TaskType.fromDomain(task.taskType),
            type = message.messageType,
            permissions = task.permissions,
            body = Body(task.description, message.mentions.orEmpty().map { Body.Mention(it.start, it.length, it.eid) })
        )
    }
}
