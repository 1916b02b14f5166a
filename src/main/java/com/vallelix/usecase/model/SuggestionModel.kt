/*
 * A closed set of suggestion kinds that share only an eid, so a when over them must handle all
 * five.
 */
package com.vallelix.usecase.model

import java.time.ZonedDateTime

/** One search suggestion, by the kind of item it points at. */
sealed class SuggestionModel {
    /**
     * The id of the item the suggestion points at; the fields beside it differ per kind.
     */
    abstract val eid: String

    /**
     * Kinds name their label text or title and their date or start differently, so code that reads
     * a label must branch by kind.
     */
    data class NewsSuggestionModel(override val eid: String, val text: String, val date: ZonedDateTime) : SuggestionModel()

    data class GroupSuggestionModel(override val eid: String, val text: String, val localizedGroupType: GenericGroup?) : SuggestionModel()

    data class UserSuggestionModel(override val eid: String, val text: String, val description: String?) : SuggestionModel()

    data class EventSuggestionModel(override val eid: String, val title: String, val start: ZonedDateTime) : SuggestionModel()

    data class PollSuggestionModel(override val eid: String, val title: String) : SuggestionModel()
}
