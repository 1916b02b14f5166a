package com.vallelix.storage.repository.message

import com.vallelix.storage.repository.MessageRepository

/** The embed parameter of a message request: which related objects the API puts in the answer. */
class MessageDetailEmbedProvider {
    /** commentsCount is how many comments to embed; a full message also embeds its author, recipients and attachments. */
    fun getEmbed(commentsCount: Int, flag: MessageRepository.MessageEmbedFlag): String =
        when (flag) {
            // E.g. FULL_MESSAGE with 3 comments gives
            // "author,recipients,attachments,pinner,comments:3".
            MessageRepository.MessageEmbedFlag.FULL_MESSAGE -> listOf("author", "recipients", "attachments", "pinner")
            // E.g. BASIC with 0 comments gives "author". A zero or negative count embeds no
            // comments.
            MessageRepository.MessageEmbedFlag.BASIC -> listOf("author")
        }.let { if (commentsCount > 0) it + "comments:$commentsCount" else it }.joinToString(",")
}
