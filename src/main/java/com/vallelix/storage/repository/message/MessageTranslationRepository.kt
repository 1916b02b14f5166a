/*
 * Keeps message translations in memory and publishes each new map to both an RxJava
 * BehaviorSubject and a coroutine StateFlow, so both observe methods see the same contents.
 */
package com.vallelix.storage.repository.message

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.TranslationModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** In-memory translations of messages, keyed by message eid. */
class MessageTranslationRepository {
    private val translations = BehaviorSubject.createDefault(mapOf<String, TranslationModel>())
    private val translationsCo = MutableStateFlow(mapOf<String, TranslationModel>())

    fun observeByEid(eid: String): Observable<Optional<TranslationModel>> =
        translations.map { it[eid].toOptional() }.distinctUntilChanged()

    fun observeByEidCo(eid: String): Flow<Optional<TranslationModel>> =
        translationsCo.map { it[eid].toOptional() }.distinctUntilChanged()

    /**
     * Synchronized so that two writers cannot build on the same old map and lose a change. A
     * second translation for the same eid replaces the first.
     */
    @Synchronized
    fun save(translation: TranslationModel) = publish(translations.value!! + (translation.eid to translation))

    /**
     * Removing an eid that has no translation still publishes a map equal to the current one.
     */
    @Synchronized
    fun remove(eid: String) = publish(translations.value!! - eid)

    private fun publish(map: Map<String, TranslationModel>) {
        translations.onNext(map)
        translationsCo.value = map
    }
}
