/*
 * Fetches search suggestions for a query, converts each one into a suggestion model and saves the
 * whole list in the repository under that query. `execute` builds an Rx chain: the service
 * response goes through the `toModel` extension, then the list is saved inside a `Completable`.
 * Suggestions of types that `toModel` does not handle are dropped. Group suggestions carry a group
 * type string in `description`, which `getLocalizedGroupType` resolves, asking
 * `GetGroupTypesUseCase` for organizational types. The `Completable` carries no data, so the saved
 * models are the only result.
 */
package com.vallelix.usecase.search

import com.vallelix.api.webservice.SearchService
import com.vallelix.module.data.model.api.response.SuggestionsResponse.Suggestion
import com.vallelix.module.data.model.api.response.SuggestionsResponse.Suggestion.SuggestionType
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.LocalizedGroupType
import com.vallelix.storage.repository.search.SearchSuggestionsRepository
import com.vallelix.usecase.GetGroupTypesUseCase
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SuggestionModel

import io.reactivex.rxjava3.core.Completable

import java.time.ZonedDateTime

class GetSuggestionsUseCase(
    private val searchService: SearchService,
    private val searchSuggestionsRepository: SearchSuggestionsRepository,
    private val getGroupTypesUseCase: GetGroupTypesUseCase
) {

    /**
     * Only the five types that `toModel` maps are requested, and `mapNotNull` drops any other type
     * the response still contains. A failed request, an unparseable date or a failed save ends the
     * `Completable` with an error, and then nothing is saved.
     */
    fun execute(networkEid: String, query: String): Completable =
        searchService
            .getSuggestions(networkEid, query, types = "news_item,group,user,event,poll")
            .map { response ->
                response.suggestions.mapNotNull { suggestion ->
                    suggestion.toModel(networkEid)
                }
            }
            .flatMapCompletable { suggestionModels ->
                Completable.fromCallable {
                    // Runs only on subscription, and `fromCallable` turns an exception from the
                    // save into an error; an empty list is still saved for the query.
                    searchSuggestionsRepository.saveSuggestionModels(query, suggestionModels)
                }
            }

    /**
     * `description` means something different per type: a zoned date-time in the format
     * `ZonedDateTime.parse` expects for news and events, a group type string for groups, free text
     * for users, and nothing for polls.
     */
    private fun Suggestion.toModel(networkEid: String): SuggestionModel? {
        return when (type) {
            SuggestionType.NEWS_ITEM ->
                SuggestionModel.NewsSuggestionModel(
                    eid = eid,
                    text = text,
                    date = ZonedDateTime.parse(description)
                )

            SuggestionType.GROUP ->
                SuggestionModel.GroupSuggestionModel(
                    eid = eid,
                    text = text,
                    localizedGroupType = getLocalizedGroupType(description.orEmpty(), networkEid)
                )

            SuggestionType.USER ->
                SuggestionModel.UserSuggestionModel(
                    eid = eid,
                    text = text,
                    description = description
                )

            SuggestionType.EVENT ->
                SuggestionModel.EventSuggestionModel(
                    eid = eid,
                    title = text,
                    start = ZonedDateTime.parse(description)
                )

            SuggestionType.POLL ->
                SuggestionModel.PollSuggestionModel(
                    eid = eid,
                    title = text,
                )

            else -> null
        }
    }

    /**
     * The four basic types need no lookup, while organizational types need a localized name from
     * `GetGroupTypesUseCase`; any other parsed value gives null.
     */
    private fun getLocalizedGroupType(groupType: String, networkEid: String): GenericGroup? {
        val parsedGroupType = GroupType.parse(groupType)
        return when (parsedGroupType) {
            GroupType.PUBLIC, GroupType.RESTRICTED, GroupType.PRIVATE, GroupType.SECRET -> {
                GenericGroup.Basic(parsedGroupType)
            }

            GroupType.BUSINESS_UNIT, GroupType.LOCAL_DEPARTMENT, GroupType.DEPARTMENT -> {
                val localizedGroupTypeString = getGroupTypesUseCase.getGroupTypeName(
                    networkId = networkEid,
                    groupType = parsedGroupType.type
                )
                val localizedGroupType = LocalizedGroupType.parse(localizedGroupTypeString)

                // If the localized name does not parse, the group suggestion is still saved, but
                // with no group type.
                localizedGroupType?.let {
                    GenericGroup.Organizational(
                        parsedGroupType,
                        localizedGroupType
                    )
                }
            }

            else -> null
        }
    }
}
