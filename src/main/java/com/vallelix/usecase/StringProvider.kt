package com.vallelix.usecase

import android.content.Context
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.domain.MessageModel
import nl.vallelix.candid.R

/** The texts that view models and use cases build from string resources. A null name gives no label. */
class StringProvider(private val context: Context) {

    /**
     * The getter reads the resource on every access, so a locale change shows in the next label.
     */
    val createdByMeLabel: String
        get() = context.getString(R.string.TASKS_CREATED_BY_ME)

    fun getCreatedByLabel(authorName: String?): String? =
        authorName?.let { context.getString(R.string.TASKS_CREATED_BY, it) }

    /**
     * When isAssignedToUser is true the label is always "me", even if a name is given.
     */
    fun getIndividualTaskAssigneeLabel(isAssignedToUser: Boolean, assigneeName: String?): String? =
        if (isAssignedToUser) {
            context.getString(R.string.TASKS_ASSIGNED_TO_ME)
        } else {
            assigneeName?.let { context.getString(R.string.TASKS_ASSIGNED_TO, it) }
        }

    fun getSharedTaskAssigneeLabel(assigneeName: String?): String? =
        assigneeName?.let { context.getString(R.string.TASKS_SHARED_WITH, it) }

    fun getSplitTaskAssigneeLabel(assigneeName: String?): String? =
        assigneeName?.let { context.getString(R.string.TASKS_SPLIT_BETWEEN, it) }

    /** Null while nobody completed the task. */
    fun getSharedCompletedByLabel(isCompletedByCurrentUser: Boolean, completedByName: String?): String? =
        if (isCompletedByCurrentUser) {
            // The current user is shown as "me" even if completedByName is set.
            context.getString(R.string.TASKS_COMPLETED_BY_ME)
        } else {
            completedByName?.let { context.getString(R.string.TASKS_COMPLETED_BY, it) }
        }

    /** E.g. "2 of 5 completed". */
    fun getSplitTaskCompletedByLabel(numAssignees: Int, numCompleted: Int): String? =
        context.getString(R.string.TASKS_SPLIT_COMPLETED, numCompleted, numAssignees)

    /**
     * "Comment on <title>"; for a message without a title "Comment on <author>'s <type>", or
     * "Comment on this <type>" when the author is unknown too.
     */
    fun getComposeCommentTitle(messageType: MessageModel.Type, title: String?, author: UserResponse?): String =
        when {
            // A blank title counts as missing. The author line also needs a non-blank full name,
            // else the type-only text is used.
            !title.isNullOrBlank() -> context.getString(R.string.COMPOSE_COMMENT_TITLE, title)
            author != null && author.fullName.isNotBlank() ->
                context.getString(R.string.COMPOSE_COMMENT_TITLE_AUTHOR, author.fullName, messageType.type)
            else -> context.getString(R.string.COMPOSE_COMMENT_TITLE_TYPE, messageType.type)
        }
}
