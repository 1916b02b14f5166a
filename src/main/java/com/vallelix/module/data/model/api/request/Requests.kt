/*
 * Data classes for what the app sends to the API: new and edited messages, pins, chat title and
 * icon changes, and task updates.
 */
package com.vallelix.module.data.model.api.request

import com.vallelix.module.data.model.api.response.MessageResponse

/**
 * Points to a file that is already uploaded, by its eid; all four attachment lists use it.
 */
data class MessageAttachmentRequest(val eid: String)

data class MessageRecipientRequest(val eid: String, val type: String)

/**
 * Reuses the response's Embed and Mention shapes, so each mention keeps its start and length
 * offsets into body. parentEid is a recipient-shaped reference, not a plain eid.
 */
data class NewMessageRequest(
    val type: String,
    val body: String,
    val isDraft: Boolean,
    val embed: List<MessageResponse.Embed>,
    val mentions: List<MessageResponse.Mention>,
    val attachments: List<MessageAttachmentRequest>,
    val images: List<MessageAttachmentRequest>,
    val videos: List<MessageAttachmentRequest>,
    val files: List<MessageAttachmentRequest>,
    val recipient: MessageRecipientRequest?,
    val tags: List<String>,
    val parentEid: MessageRecipientRequest?,
    /** Task fields, sent when a task is duplicated; null for other messages. */
    val title: String? = null,
    val dueDate: String? = null,
    val taskType: String? = null
)

/**
 * An edit has no type, draft flag, recipient, tags or parent; only the body, the mentions and the
 * attachments change.
 */
data class EditedMessageRequest(
    val body: String,
    val embed: List<MessageResponse.Embed>,
    val mentions: List<MessageResponse.Mention>,
    val attachments: List<MessageAttachmentRequest>,
    val images: List<MessageAttachmentRequest>,
    val videos: List<MessageAttachmentRequest>,
    val files: List<MessageAttachmentRequest>
)

/**
 * pinnedDate is optional text and defaults to null.
 */
data class PinRequest(val messageEid: String, val userEid: String, val pinnedDate: String? = null)

data class UpdateChatIconRequest(val fileUuid: String)

data class UpdateChatTitleRequest(val chatEid: String, val title: String)

/**
 * dueDate is nullable, so a task can be sent without a due date.
 */
data class UpdateTaskRequest(
    val type: String,
    val dueDate: String?,
    val title: String,
    val attachments: List<MessageAttachmentRequest>,
    val description: String
)
