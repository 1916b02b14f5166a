package com.vallelix.module.data.model.api.response

import com.vallelix.module.data.model.domain.MessageModel
import java.time.ZonedDateTime
import java.util.Date

/**
 * A message as the API sends it and the database keeps it (as its JSON). News, comments, updates,
 * polls and tasks share this shape; the task fields are empty for the others.
 */
data class MessageResponse(
    var eid: String = "",
    var type: String = "",
    var title: String? = null,
    var body: String? = null,
    var message: String? = null,
    var embeds: List<Embed>? = null,
    var mentions: List<Mention>? = null,
    var attachments: List<Attachment>? = null,
    var permissions: String? = null,
    var parentEid: String? = null,
    var isRead: Boolean = false,
    var commentsDisabled: Boolean? = null,
    var created: Date? = null,
    var pinned: Pinned? = null,
    var isCompleted: Boolean = false,
    var completedAt: Date? = null,
    var dueDate: Date? = null,
    var taskType: String? = null,
    var numAssignees: Int = 0,
    var numCompleted: Int = 0,
    var embedded: Embedded? = null,
    var data: Data? = null,
    /** Whether the active user likes it, and by how many users it is liked. */
    var isLiked: Boolean = false,
    var numLikes: Int = 0,
    /** Whether the active user follows it (is notified of its comments). */
    var isSubscribed: Boolean = false
) {
    /**
     * Computed from type on each access with no backing field, so Gson neither reads nor writes
     * it.
     */
    val messageType: MessageModel.Type get() = MessageModel.Type.parse(type)

    /**
     * Read and written as ISO text by responseGson's ZonedDateTime adapter; a JSON null stays
     * null.
     */
    data class Pinned(val pinned: ZonedDateTime?)

    /**
     * LegacyMessageModel passes start and length straight to MentionModel.
     */
    data class Mention(val eid: String, val type: String, val length: Int, val start: Int)

    data class Embed(val eid: String, val metadata: Metadata, val url: String) {
        // Snake_case names match the JSON keys as they stand, since responseGson sets no naming
        // policy; renaming them breaks parsing.
        data class Metadata(
            val provider_url: String?,
            val description: String?,
            val title: String?,
            val url: String,
            val thumbnail_url: String,
            val embedType: String?,
            val thumbnail_width: Int?,
            val thumbnail_height: Int?
        )
    }

    /** type is "image", "video" or "file". */
    data class Attachment(val eid: String, val type: String, val name: String?, val url: String?)

    data class Recipient(val eid: String, val type: String, val name: String?, val thumbnailUrl: String?, val userState: String? = null)

    /**
     * Every field has a default, so Kotlin generates a no-arg constructor and Gson leaves absent
     * keys at these defaults.
     */
    data class Embedded(
        var author: UserResponse? = null,
        var pinner: UserResponse? = null,
        var completedBy: UserResponse? = null,
        var recipients: List<Recipient>? = null
    )

    data class Data(val conversation: Conversation?) {
        data class Conversation(val eid: String?)
    }
}
