/*
 * Builds the title for a comment compose screen from the locally stored parent message, wrapped in
 * a lazy RxJava Maybe that reads the store only on subscription.
 */
package com.vallelix.usecase.comments

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.StringProvider
import io.reactivex.rxjava3.core.Maybe

class InitComposeCommentsUseCaseRx(private val dbHandler: IDBHandler, private val stringProvider: StringProvider) {

    data class ComposeCommentData(val composeTitle: String)

    fun execute(parentEid: String): Maybe<ComposeCommentData> =
        Maybe.fromCallable {
            val entry: MessageResponse? = dbHandler.getMessage(parentEid)

            /**
             * A null result makes Maybe.fromCallable complete empty, so a parent missing from the
             * local store produces no value rather than an error.
             */
            if (entry == null) null else {
                val composeCommentTitle = stringProvider.getComposeCommentTitle(
                    entry.messageType,
                    entry.title,
                    entry.embedded?.author
                )

                ComposeCommentData(
                    composeTitle = composeCommentTitle
                )
            }
        }
}
