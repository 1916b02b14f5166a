/*
 * Joins the comment stream with one translation stream per comment and emits again whenever the
 * comment list or any single translation changes. switchMap drops the translation subscriptions of
 * the previous list whenever the comments change.
 */
package com.vallelix.usecase

import com.gojuno.koptional.Optional
import com.vallelix.module.data.model.domain.CommentModel
import com.vallelix.module.data.model.domain.TranslationModel
import com.vallelix.storage.repository.CommentsRepository
import com.vallelix.storage.repository.message.MessageTranslationRepository
import io.reactivex.rxjava3.core.Observable

/** The stored comments of a parent with the translations kept for them, keyed by comment eid. */
class LoadCommentsWithTranslationUseCase(
    private val commentsRepository: CommentsRepository,
    private val messageTranslationRepository: MessageTranslationRepository
) {
    fun execute(parentEid: String): Observable<Pair<List<CommentModel>, Map<String, TranslationModel>>> =
        commentsRepository.observeComments(parentEid).switchMap { comments ->
            if (comments.isEmpty()) {
                // combineLatest over an empty list would complete without emitting, so an empty
                // list is emitted directly.
                Observable.just(comments to emptyMap())
            } else {
                // Emits nothing until each comment's translation stream has emitted once;
                // unwrapping the Optional leaves comments without a translation out of the map.
                Observable.combineLatest(comments.map { messageTranslationRepository.observeByEid(it.eid) }) { translations ->
                    comments to translations.mapNotNull { (it as Optional<*>).toNullable() as TranslationModel? }
                        .associateBy { it.eid }
                }
            }
        }
}
