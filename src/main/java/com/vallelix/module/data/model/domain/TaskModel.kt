/*
 * Maps legacy MessageResponse objects into TaskModel, CommentModel and PollModel. Missing strings
 * become empty, missing lists become empty, and optional author data stays null.
 */
package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.MessageResponse
import java.util.Date

data class TaskModel(
    val eid: String,
    val title: String,
    val description: String,
    val isCompleted: Boolean,
    val recipients: List<Recipient>,
    val permissions: String,
    val authorEid: String,
    val authorName: String?,
    val authorAvatar: String?,
    val completedBy: UserModel?,
    val taskType: HasTaskModel.Type?,
    val numAssignees: Int,
    val numCompleted: Int,
    val numAttachments: Int,
    val created: Date?,
    val dueDate: Date?
) {
    /**
     * type is parsed with RecipientModel.Type.parse, so an unknown type reads as GROUP.
     */
    data class Recipient(val eid: String, val type: RecipientModel.Type, val name: String?, val thumbnailUrl: String?)

    companion object {
        fun fromLegacyMessage(message: MessageResponse): TaskModel {
            // Without embedded data, authorEid is "" and name, avatar, recipients and completedBy
            // are empty or null.
            val author = message.embedded?.author
            // taskType stays null when the response has none; otherwise the name is matched
            // ignoring case, e.g. "shared" gives SHARED and "group" gives UNKNOWN.
            return TaskModel(
                eid = message.eid,
                title = message.title.orEmpty(),
                description = message.body.orEmpty(),
                isCompleted = message.isCompleted,
                recipients = message.embedded?.recipients.orEmpty()
                    .map { Recipient(it.eid, RecipientModel.Type.parse(it.type), it.name, it.thumbnailUrl) },
                permissions = message.permissions.orEmpty(),
                authorEid = author?.eid.orEmpty(),
                authorName = author?.fullName,
                authorAvatar = author?.avatarUrl,
                completedBy = message.embedded?.completedBy?.toModel(),
                taskType = message.taskType?.let { type -> HasTaskModel.Type.values().firstOrNull { it.name.equals(type, true) } ?: HasTaskModel.Type.UNKNOWN },
                numAssignees = message.numAssignees,
                numCompleted = message.numCompleted,
                numAttachments = message.attachments.orEmpty().size,
                created = message.created,
                dueDate = message.dueDate
            )
        }
    }
}

/**
 * Gives one TaskModel per response, in the same order.
 */
fun List<MessageResponse>.toTasksModelList(): List<TaskModel> = map { TaskModel.fromLegacyMessage(it) }

data class CommentModel(
    val eid: String,
    val parentEid: String?,
    val body: String,
    val author: UserModel?,
    val created: Date?,
    val permissions: String
) {
    companion object {
        /**
         * The body falls back to message and then to "". For example, body null with message "hi"
         * gives "hi", but a body of "" wins over message.
         */
        fun fromLegacyMessage(message: MessageResponse) = CommentModel(
            eid = message.eid,
            parentEid = message.parentEid,
            body = message.body ?: message.message.orEmpty(),
            author = message.embedded?.author?.toModel(),
            created = message.created,
            permissions = message.permissions.orEmpty()
        )
    }
}

/** A poll message; its options and votes travel in the message's attachments-free body. */
data class PollModel(val eid: String, val title: String?, val body: String) {
    companion object {
        /**
         * The body falls back the same way as in CommentModel.
         */
        fun fromLegacyMessage(message: MessageResponse) =
            PollModel(message.eid, message.title, message.body ?: message.message.orEmpty())
    }
}
