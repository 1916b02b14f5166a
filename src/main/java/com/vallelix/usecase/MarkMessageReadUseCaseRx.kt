package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.webservice.MessageService
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.ReadableModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.util.filterSome
import com.vallelix.util.toTypedFlow
import io.reactivex.rxjava3.core.Completable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take

class MarkMessageReadUseCaseRx(
    private val api: MessageService,
    private val messageRepository: MessageRepository
) {

    /**
     * Marks the message/post identified by [messageEid] as read on the server using the fitting endpoint.
     * If the message was already marked as read, the use case will complete immediately.
     */
    fun execute(
        networkEid: String,
        messageEid: String,
        messageType: MessageModel.Type
    ): Completable {
        // Only the first stored value is checked, so later updates to the message never trigger a
        // second request; the use case errors if the repository completes without a present value.
        return messageRepository.observeByEid(messageEid).filterSome().firstOrError()
            .filter { it is ReadableModel && !it.isRead() }
            .flatMapCompletable {
                when (messageType) {
                    // NEWS items use their own endpoint; every other type, including unknown ones,
                    // goes to the generic message endpoint.
                    MessageModel.Type.NEWS -> api.markNewsItemRead(networkEid, messageEid)
                    else -> api.markMessageRead(networkEid, messageEid)
                }
            }
            .doOnComplete { messageRepository.markMessageRead(messageId = messageEid, isRead = true) }
    }

    fun executeCo(
        networkEid: String,
        messageEid: String,
        messageType: MessageModel.Type
    ): Flow<Unit> {
        // take(1) ends collection after the first present value, so the flow emits at most once.
        return messageRepository.observeByEidCo(messageEid).filterSome().take(1)
            .filter { it is ReadableModel && !it.isRead() }
            .map {
                when (messageType) {
                    // map emits Unit only when the message is unread; an already-read message
                    // completes without emitting (and is not marked again).
                    MessageModel.Type.NEWS -> api.markNewsItemReadCo(networkEid, messageEid)
                    else -> api.markMessageReadCo(networkEid, messageEid)
                }
            }
            .onEach {
                // after the request succeeded, even if only partially collected
                messageRepository.markMessageRead(messageId = messageEid, isRead = true)
            }
            .toTypedFlow()
    }
}
