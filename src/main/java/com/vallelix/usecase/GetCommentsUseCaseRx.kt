package com.vallelix.usecase

import com.vallelix.api.webservice.CommentService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Single

/** Loads a page of a parent's comments into the database, where CommentsRepository reads them. */
class GetCommentsUseCaseRx(
    private val api: CommentService,
    private val dbHandler: IDBHandler
) {
    /** Emits whether older comments follow this page. */
    fun execute(networkEid: String, parentEid: String, offset: Int): Single<Boolean> =
        api.getComments(networkEid, parentEid, offset, PAGE_SIZE).map { page ->
            var failure: Throwable? = null
            // One transaction, so observers re-read once for the whole page.
            dbHandler.withCallback({ page.comments.forEach { dbHandler.addMessage(it) } }) { failure = it }
            // A failure passed to the callback is rethrown here, so the Single errors instead of
            // emitting hasMore.
            failure?.let { throw it }
            page.hasMore
        }

    companion object {
        /**
         * Each request asks for at most this many comments.
         */
        const val PAGE_SIZE = 10
    }
}
