package com.vallelix.storage.repository

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.storage.IDBHandler

/** The pinned messages of a group or network, kept as a message container of the database. */
class PinnedMessagesRepository(private val dbHandler: IDBHandler) {

    fun savePinnedMessages(recipientEid: String, messages: List<MessageResponse>) =
        dbHandler.saveMessages(messages, containerId(recipientEid))

    fun getPinnedMessages(recipientEid: String): List<MessageResponse> = dbHandler.getMessages(containerId(recipientEid))

    /**
     * Prefixed so the pinned container of a recipient has its own id, e.g. "pinned:g1" for "g1".
     */
    private fun containerId(recipientEid: String) = "pinned:$recipientEid"
}
