/*
 * Saves a draft message body together with the user mentions placed in it as spans. The text is
 * stored as a plain string, and each mention span becomes a model holding its start offset and
 * length.
 */
package com.vallelix.usecase

import android.text.Spannable
import com.vallelix.controller.message.MentionSpan
import com.vallelix.module.data.model.domain.MentionModel
import com.vallelix.storage.repository.ComposeRepository
import io.reactivex.rxjava3.core.Completable

class UpdateComposeMessageBodyUseCase(
    private val composeRepository: ComposeRepository
) {
    fun execute(messageEid: String, text: CharSequence): Completable {
        return Completable.fromCallable {
            composeRepository.updateBody(messageEid, text.toString(), collectMentions(text))
        }
    }

    private fun collectMentions(text: CharSequence): List<MentionModel> {
        // Text that is not a Spannable carries no spans, so it yields an empty mention list.
        return (text as? Spannable)?.let {
            val mentions = mutableListOf<MentionModel>()

            it.getSpans(0, it.length, MentionSpan::class.java).forEach { mention ->
                val start = it.getSpanStart(mention)
                val end = it.getSpanEnd(mention)

                // Stores a length rather than an end offset. For example, a span from 4 to 10
                // becomes start 4 and length 6.
                mentions.add(MentionModel(start, end - start, mention.eid, MentionModel.Type.USER))
            }

            mentions
        } ?: emptyList()
    }
}
