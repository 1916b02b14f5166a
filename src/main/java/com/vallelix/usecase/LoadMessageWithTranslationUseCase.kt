/*
 * Pairs the stored message for an eid with its stored translation, and drops the translation once
 * the message text changes. Both repositories are observed and combined, so each new message or
 * translation emission produces a pair. execute does this with RxJava on the IO scheduler, and
 * executeCo does it with coroutine flows. Both variants share one per-eid cache of the last
 * message seen, so a change noticed through either one deletes the stored translation.
 */
package com.vallelix.usecase

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.domain.HasBodyModel
import com.vallelix.module.data.model.domain.HasTitleModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.TranslationModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.filterSome
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class LoadMessageWithTranslationUseCase(
    private val messageRepository: MessageRepository,
    private val messageTranslationRepository: MessageTranslationRepository,
    @IoScheduler private val scheduler: Scheduler
) {
    /**
     * Holds the last message emitted for each eid. An entry is removed when a body or title change
     * is detected, so the next emission for that eid starts over.
     */
    private val translatedMessageMap = ConcurrentHashMap<String, MessageModel>()

    fun execute(eid: String): Observable<Pair<MessageModel, Optional<TranslationModel>>> {
        return combineLatestWithPair(
            messageRepository.observeByEid(eid).filterSome(),
            messageTranslationRepository.observeByEid(eid)
        ).observeOn(scheduler)
            .distinctUntilChanged()
            .map { (newMessage, translation) ->
                if (translatedMessageMap.containsKey(eid)) {
                    val oldMessage = translatedMessageMap[eid]
                    var messageChanged = false
                    // Example: a cached body "a" and a new body "b" make isBodyDiff true, so the
                    // stored translation is removed and the pair carries None, and the title is
                    // not compared. With equal bodies, the title comparison decides.
                    if (oldMessage is HasBodyModel) {
                        messageChanged = isBodyDiff(oldMessage, newMessage as HasBodyModel)
                    }
                    if (!messageChanged && oldMessage is HasTitleModel) {
                        messageChanged = isTitleDiff(oldMessage, newMessage as HasTitleModel)
                    }
                    // On a change the cache entry is cleared as well, so the following emission is
                    // treated like a first one and its translation is passed through as it
                    // arrives.
                    if (messageChanged) {
                        messageTranslationRepository.remove(eid)
                        translatedMessageMap.remove(eid)
                        return@map Pair(newMessage, None)
                    }
                }
                // This covers both the first emission for an eid and an unchanged message, so the
                // cache always holds the latest text.
                translatedMessageMap[eid] = newMessage
                Pair(newMessage, translation)
            }
    }

    /**
     * Flow counterpart of execute with the same change rules. Unlike execute it applies no
     * scheduler, so the map runs in the collector's context.
     */
    fun executeCo(eid: String): Flow<Pair<MessageModel, Optional<TranslationModel>>> = combineLatestWithPair(
        messageRepository.observeByEidCo(eid).filterSome(),
        messageTranslationRepository.observeByEidCo(eid)
    ).distinctUntilChanged().map { (newMessage, translation) ->
        if (translatedMessageMap.containsKey(eid)) {
            val oldMessage = translatedMessageMap[eid]
            var messageChanged = false
            if (oldMessage is HasBodyModel) {
                messageChanged = isBodyDiff(oldMessage, newMessage as HasBodyModel)
            }
            if (!messageChanged && oldMessage is HasTitleModel) {
                messageChanged = isTitleDiff(oldMessage, newMessage as HasTitleModel)
            }
            if (messageChanged) {
                messageTranslationRepository.remove(eid)
                translatedMessageMap.remove(eid)
                return@map Pair(newMessage, None)
            }
        }
        translatedMessageMap[eid] = newMessage
        Pair(newMessage, translation)
    }

    private fun isBodyDiff(oldMessage: HasBodyModel, newMessage: HasBodyModel): Boolean {
        return oldMessage.body != newMessage.body
    }

    private fun isTitleDiff(oldMessage: HasTitleModel, newMessage: HasTitleModel): Boolean {
        return oldMessage.title != newMessage.title
    }
}
