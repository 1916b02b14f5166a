/*
 * Defines a base message with an eid and a type, plus capability interfaces that each add one
 * part: body, title, recipients, attachments or uploads. The Impl classes wrap an existing message
 * through Kotlin delegation and replace only their own part, so eid and type still come from the
 * wrapped message. ComposeMessageModel builds a draft out of several such parts and copies their
 * values when it is constructed. The enums hold wire strings, and their parse functions map
 * unknown input to a fixed fallback.
 */
package com.vallelix.module.data.model.domain

/** A message of any kind; the Has* interfaces add the parts a screen or use case needs. */
interface MessageModel {
    val eid: String
    val type: Type

    enum class Type(val type: String) {
        NEWS("news"), COMMENT("comment"), PRIVATE("private"), UPDATE("update"), TASK("task"), POLL("poll"), EVENT("event");

        /**
         * The match is exact and case-sensitive, and null matches no entry, so "Poll", "" and null
         * all read as NEWS.
         */
        companion object {
            /** Unknown types read as news. */
            fun parse(type: String?): Type = values().firstOrNull { it.type == type } ?: NEWS
        }
    }

    /**
     * No parse is shown for permissions, so the strings only serve as wire values here.
     */
    enum class MessagePermission(val permission: String) { DELETE("delete"), EDIT("edit"), CHANGE_TASK_STATUS("change_task_status") }
}

interface HasBodyModel : MessageModel {
    val body: String
    val mentions: List<MentionModel>
}

interface HasTitleModel : MessageModel {
    val title: String?
}

interface HasRecipientsModel : MessageModel {
    val recipients: List<RecipientModel>
    val numRecipients: Int
}

interface HasAttachmentsModel : MessageModel {
    val attachments: List<AttachmentModel>
}

interface HasUploadsModel : MessageModel {
    val uploads: List<UploadModel>
}

/**
 * Unlike the interfaces above, this one does not extend MessageModel, so ComposeMessageModel can
 * delegate it to a separate object.
 */
interface HasConversationModel {
    val conversationRef: String?
}

interface HasPinModel {
    val pinnedUntil: Any?
}

interface ReadableModel {
    fun isRead(): Boolean
}

interface RestrictableModel {
    val restrictionState: State?

    data class State(val isCommentsDisabled: Boolean)
}

/**
 * Only holds the task type; TaskModel.fromLegacyMessage maps names it does not know to UNKNOWN.
 */
interface HasTaskModel {
    enum class Type { INDIVIDUAL, UNKNOWN, SHARED, SPLIT }
}

/**
 * Only body and mentions are replaced, and eid and type are forwarded to message. Because only
 * HasBodyModel is implemented, the wrapped message's other parts, such as its recipients, are not
 * reachable through the wrapper.
 */
class HasBodyModelImpl(message: HasBodyModel, override val body: String, override val mentions: List<MentionModel>) :
    HasBodyModel, MessageModel by message

class HasRecipientsModelImpl(message: HasRecipientsModel, override val numRecipients: Int, override val recipients: List<RecipientModel>) :
    HasRecipientsModel, MessageModel by message

class HasAttachmentsModelImpl(message: HasAttachmentsModel, override val attachments: List<AttachmentModel>) :
    HasAttachmentsModel, MessageModel by message

/**
 * Takes any MessageModel, unlike its siblings, so uploads can be added to a message that had none.
 */
class HasUploadsModelImpl(message: MessageModel, override val uploads: List<UploadModel>) :
    HasUploadsModel, MessageModel by message

class HasConversationModelImpl(override val conversationRef: String?) : HasConversationModel

/** A draft put together from its parts, as the compose screen edits it. */
class ComposeMessageModel(
    message: MessageModel,
    bodyModel: HasBodyModel,
    recipientsModel: HasRecipientsModel,
    attachmentsModel: HasAttachmentsModel,
    conversation: HasConversationModel,
    uploadsModel: HasUploadsModel
) : MessageModel by message, HasAttachmentsModel, HasUploadsModel, HasConversationModel by conversation {
    /**
     * Each part is read once here, and the draft keeps that snapshot. Body, mentions and
     * recipients are plain fields rather than overrides, so the draft cannot be passed where a
     * HasBodyModel or HasRecipientsModel is expected.
     */
    val body: String = bodyModel.body
    val mentions: List<MentionModel> = bodyModel.mentions
    val recipients: List<RecipientModel> = recipientsModel.recipients
    override val attachments: List<AttachmentModel> = attachmentsModel.attachments
    override val uploads: List<UploadModel> = uploadsModel.uploads
    /** For a private message: the user it goes to. */
    val otherUserEid: String = recipients.firstOrNull { it.type == RecipientModel.Type.USER }?.eid.orEmpty()
}

data class MentionModel(val start: Int, val length: Int, val eid: String, val type: Type) {
    enum class Type(val type: String) {
        USER("user"), GROUP("group");

        /**
         * Unknown strings fall back to USER, while RecipientModel.Type falls back to GROUP.
         */
        companion object {
            fun parse(type: String): Type = values().firstOrNull { it.type == type } ?: USER
        }
    }
}

/**
 * userState stays null unless a caller sets it.
 */
data class RecipientModel(
    val eid: String,
    val type: Type,
    val name: String?,
    val avatarUrl: String?,
    val userState: UserModel.UserState? = null
) {
    enum class Type(val type: String) {
        GROUP("group"), USER("user");

        /**
         * An exact, case-sensitive match, so "User" reads as GROUP.
         */
        companion object {
            fun parse(type: String): Type = values().firstOrNull { it.type == type } ?: GROUP
        }
    }
}

/** The translated text of a message. */
data class TranslationModel(val eid: String, val title: String?, val body: String)
