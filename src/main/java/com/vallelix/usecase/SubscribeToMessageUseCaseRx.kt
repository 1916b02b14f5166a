package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable

/** Follows or unfollows a message, then stores the message as the server answers it. */
class SubscribeToMessageUseCaseRx(
    private val api: MessageService,
    private val dbHandler: IDBHandler
) {
    /**
     * The returned message replaces the stored one, so the followed state is the server's; on
     * failure nothing is stored.
     */
    fun execute(networkEid: String, messageEid: String, isSubscribe: Boolean): Completable =
        (if (isSubscribe) api.subscribe(networkEid, messageEid) else api.unsubscribe(networkEid, messageEid))
            .doOnSuccess { dbHandler.addMessage(it) }
            .ignoreElement()
}
