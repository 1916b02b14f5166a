/*
 * Picks one of four endpoints from the message kind and the wanted lock state, news items using
 * their own endpoints, and stores the returned message so stored views pick up the new state.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable

/** Locks (closes its comments) or unlocks a message, then stores the message as the server answers it. */
class LockMessageUseCaseRx(
    private val api: MessageService,
    private val dbHandler: IDBHandler
) {
    /**
     * Branch order matters: the NEWS checks come first, so a NEWS item with shouldLock false
     * reaches unlockNewsItem, not unlockMessage.
     */
    fun execute(networkEid: String, messageEid: String, messageType: MessageModel.Type, shouldLock: Boolean): Completable =
        when {
            messageType == MessageModel.Type.NEWS && shouldLock -> api.lockNewsItem(networkEid, messageEid)
            messageType == MessageModel.Type.NEWS -> api.unlockNewsItem(networkEid, messageEid)
            shouldLock -> api.lockMessage(networkEid, messageEid)
            else -> api.unlockMessage(networkEid, messageEid)
        }
            .doOnSuccess { dbHandler.addMessage(it) }
            .ignoreElement()
}
