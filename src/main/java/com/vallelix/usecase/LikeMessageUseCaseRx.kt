package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable

/** Likes or unlikes a message, then stores the message as the server answers it. */
class LikeMessageUseCaseRx(
    private val api: MessageService,
    private val dbHandler: IDBHandler
) {
    /**
     * The returned message replaces the stored one; a failed call changes nothing stored.
     */
    fun execute(networkEid: String, messageEid: String, isLike: Boolean): Completable =
        (if (isLike) api.likeMessage(networkEid, messageEid) else api.unlikeMessage(networkEid, messageEid))
            .doOnSuccess { dbHandler.addMessage(it) }
            .ignoreElement()
}
