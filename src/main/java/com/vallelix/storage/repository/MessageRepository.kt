/*
 * Turns one stored message into a LegacyMessageModel on each Global database trigger, offered both
 * as an RxJava Observable and as a coroutine Flow; markMessageRead edits a stored message and
 * writes it back.
 */
package com.vallelix.storage.repository

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.LegacyMessageModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Stored messages, re-read on every database change. */
class MessageRepository(private val dbHandler: IDBHandler, private val dbUpdateTrigger: DBUpdateTrigger) {

    /**
     * Each trigger reads the message again. A message that is not stored gives an empty Optional,
     * and a result equal to the previous one is not emitted again.
     */
    fun observeByEid(eid: String): Observable<Optional<MessageModel>> =
        dbUpdateTrigger.observe(DBUpdateTriggerIndex.Global)
            .map { read(eid) }
            .distinctUntilChanged()

    fun observeByEidCo(eid: String): Flow<Optional<MessageModel>> =
        dbUpdateTrigger.observeCo(DBUpdateTriggerIndex.Global)
            .map { read(eid) }
            .distinctUntilChanged()

    /**
     * An unknown messageId changes nothing; otherwise the flag is set on the message just read,
     * and the whole message is stored again.
     */
    fun markMessageRead(messageId: String, isRead: Boolean) {
        val message = dbHandler.getMessage(messageId) ?: return
        message.isRead = isRead
        dbHandler.addMessage(message)
    }

    private fun read(eid: String): Optional<MessageModel> =
        dbHandler.getMessage(eid)?.let { LegacyMessageModel(it) }.toOptional()

    /** How much of a message the API embeds in its answer. */
    enum class MessageEmbedFlag { FULL_MESSAGE, BASIC }
}
