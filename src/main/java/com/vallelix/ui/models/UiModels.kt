package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.fragments.tasks.TaskType
import java.net.URL
import java.util.Date

/** A row of the tasks list. */
sealed class TaskUiModel {
    /** Built with the view model's names; the names the row reads are derived from them. */
    data class TaskItemUiModel(
        val eid: String,
        val title: String,
        val isCompleted: Boolean,
        val taskAssigneeLabel: String?,
        val taskCompletedByLabel: String?,
        val showCompleteCheckbox: Boolean,
        val showAttachmentLabel: Boolean,
        val showSharedTaskLabel: Boolean,
        val showSplitTaskLabel: Boolean,
        val avatarUrl: String?,
        val dueDate: Date?,
        val taskType: TaskType,
        val showContextMenu: Boolean,
        val hasDeletePermission: Boolean,
        val hasEditPermission: Boolean,
        val canBeDeleted: Boolean
    ) : TaskUiModel() {
        /**
         * Each alias returns its constructor value unchanged; data class equals and copy use only
         * the constructor values.
         */
        val assignmentLabel get() = taskAssigneeLabel
        val completedByLabel get() = taskCompletedByLabel
        val isAllowedToChangeStatus get() = showCompleteCheckbox
        val hasAttachments get() = showAttachmentLabel
        val showSharedIcon get() = showSharedTaskLabel
        val showSplitIcon get() = showSplitTaskLabel
        val assigneeAvatarUrl get() = avatarUrl
        val showMoreIcon get() = showContextMenu
    }

    /**
     * Equal urls make equal feedback rows.
     */
    data class TaskFeedbackUiModel(val feedbackUrl: URL) : TaskUiModel()
}

/** A message whose body a screen renders. */
interface HasBody {
    val eid: String
    val type: MessageModel.Type
    val permissions: String
    val body: Body
}

/** The text of a message body, with its mentions' user eids by position. */
data class Body(val text: String, val mentions: List<Mention> = emptyList()) {
    data class Mention(val start: Int, val length: Int, val eid: String)
}

/** An attachment row of the task detail screen. */
data class TaskFileAttachmentUiModel(
    val eid: String,
    val name: String,
    val url: String?,
    val mimeType: String?,
    val isImage: Boolean
)
