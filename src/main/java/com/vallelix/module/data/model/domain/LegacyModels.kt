/*
 * Turns a stored MessageResponse into the message model interfaces by copying its fields into
 * read-only properties once, at construction. Attachments and embeds become one attachment list.
 * The three subclasses add only their class, and equality takes the class into account.
 */
package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.MessageResponse

/** The domain view of a stored MessageResponse: every part a message can have. */
open class LegacyMessageModel(private val response: MessageResponse) :
    HasBodyModel, HasTitleModel, HasRecipientsModel, HasAttachmentsModel, HasPinModel, ReadableModel, RestrictableModel {
    override val eid: String = response.eid
    override val type: MessageModel.Type = response.messageType
    override val title: String? = response.title
    /**
     * Uses body, then message, then an empty string, so body is never null.
     */
    override val body: String = response.body ?: response.message ?: ""
    override val mentions: List<MentionModel> =
        response.mentions.orEmpty().map { MentionModel(it.start, it.length, it.eid, MentionModel.Type.parse(it.type)) }
    /**
     * A recipient's userState matches a UserState name with case ignored. An unknown or null state
     * gives null.
     */
    override val recipients: List<RecipientModel> = response.embedded?.recipients.orEmpty().map {
        RecipientModel(
            eid = it.eid, type = RecipientModel.Type.parse(it.type), name = it.name, avatarUrl = it.thumbnailUrl,
            userState = UserModel.UserState.values().firstOrNull { state -> state.name.equals(it.userState, true) }
        )
    }
    override val numRecipients: Int = recipients.size
    /**
     * Only "image" and "video" are told apart; any other type, null name included, becomes a
     * FileModel. Embeds come after all attachments. For example, two files and one embed give
     * three items, with the embed last.
     */
    override val attachments: List<AttachmentModel> = response.attachments.orEmpty().map {
        when (it.type) {
            "image" -> ImageModel(it.eid, it.url)
            "video" -> VideoModel(it.eid, it.url)
            else -> FileModel(it.eid, it.name, it.url)
        }
    } + response.embeds.orEmpty().map { LegacyEmbedUrlModel(it) }
    /**
     * The pin's ZonedDateTime, or null when there is no pin or no date.
     */
    override val pinnedUntil: Any? = response.pinned?.pinned
    /**
     * null when commentsDisabled is absent; otherwise a State built from the flag.
     */
    override val restrictionState: RestrictableModel.State? = response.commentsDisabled?.let { RestrictableModel.State(it) }
    override fun isRead(): Boolean = response.isRead

    /**
     * Equal only for the same concrete class and equal responses, so a LegacyHasBodyModel never
     * equals a LegacyHasRecipientsModel built from the same message.
     */
    override fun equals(other: Any?) = other is LegacyMessageModel && other.javaClass == javaClass && other.response == response
    /**
     * Agrees with equals, since equal models have equal responses. Models of different classes
     * over one response share a hash but stay unequal.
     */
    override fun hashCode() = response.hashCode()
}

class LegacyHasBodyModel(response: MessageResponse) : LegacyMessageModel(response)

class LegacyHasRecipientsModel(response: MessageResponse) : LegacyMessageModel(response)

class LegacyHasAttachmentsModel(response: MessageResponse) : LegacyMessageModel(response)

class LegacyEmbedUrlModel(embed: MessageResponse.Embed) : EmbedUrlModel {
    /** The embed of a message that carries one, as LoadMetaUrlUseCase builds it. */
    constructor(response: MessageResponse) : this(response.embeds!!.first())

    override val eid: String = embed.eid
    override val thumbnailUrl: String = embed.metadata.thumbnail_url
    override val providerUrl: String? = embed.metadata.provider_url
    override val description: String? = embed.metadata.description
    override val title: String? = embed.metadata.title
    /**
     * The embed's own url, not metadata.url.
     */
    override val url: String = embed.url
    override val urlType: String? = embed.metadata.embedType
    override val thumbnailWidth: Int? = embed.metadata.thumbnail_width
    override val thumbnailHeight: Int? = embed.metadata.thumbnail_height
}
