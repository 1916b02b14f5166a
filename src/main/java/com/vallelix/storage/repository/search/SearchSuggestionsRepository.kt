package com.vallelix.storage.repository.search

import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.usecase.model.SuggestionModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/** In-memory search suggestions, keyed by the query they were found for. */
class SearchSuggestionsRepository {
    /**
     * Starts empty, so value!! is never null.
     */
    private val suggestions = BehaviorSubject.createDefault(mapOf<String, List<SuggestionModel>>())

    /** Nothing until suggestions for the query are saved; then the latest saved list. */
    fun observeSuggestions(query: String): Observable<List<SuggestionModel>> =
        suggestions.map { it[query].toOptional() }.filterSome().distinctUntilChanged()

    /**
     * Locked so concurrent saves aren't lost. A later save for the same query replaces the list,
     * and an empty list is emitted as empty.
     */
    @Synchronized
    fun saveSuggestionModels(query: String, models: List<SuggestionModel>) {
        suggestions.onNext(suggestions.value!! + (query to models))
    }
}
