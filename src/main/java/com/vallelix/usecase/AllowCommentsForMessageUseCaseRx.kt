package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable

/** Opens or closes a message for comments, then stores the message (commentsDisabled) as the server answers it. */
class AllowCommentsForMessageUseCaseRx(
    private val api: MessageService,
    private val dbHandler: IDBHandler
) {
    /**
     * The returned message is stored only on success; on failure nothing is stored and the error
     * is passed on.
     */
    fun execute(networkEid: String, messageEid: String, isCommentable: Boolean): Completable =
        (if (isCommentable) api.allowComments(networkEid, messageEid) else api.disallowComments(networkEid, messageEid))
            .doOnSuccess { dbHandler.addMessage(it) }
            .ignoreElement()
}
