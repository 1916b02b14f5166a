/*
 * Searches or pages through groups for the four search collection types and reports whether more
 * pages may follow. An empty query loads a whole collection through the legacy repository's
 * callback API. Any other query calls the web service search endpoint, and the Retrofit callback
 * is bridged into a Single. Each page is then saved in the newer repository under the caller's
 * search type: offset 0 replaces what is stored and later offsets append. Results are observed on
 * the injected IO scheduler.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.GroupsCollectionResponse
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.repository.group.GroupRepository
import com.vallelix.util.tryOnSuccess
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SearchGroupsUseCase(
    private val api: VallelixService,
    private val legacyRepository: GroupRepository,
    private val groupRepository: com.vallelix.storage.repository.GroupRepository,
    @IoScheduler private val scheduler: Scheduler
) {
    @Suppress("LongParameterList")
    @Throws(IllegalAccessException::class)
    fun execute(
        networkEid: String,
        query: String,
        offset: Int = 0,
        limit: Int = 20,
        groupsType: GroupsCollectionType
    ): Single<GroupMetaModel> {
        // Any other type throws here, before a Single is built, so the caller gets the exception
        // directly instead of as an error emission.
        if (groupsType != GroupsCollectionType.MY_BASIC_GROUPS_SEARCH
            && groupsType != GroupsCollectionType.SEARCH
            && groupsType != GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH
            && groupsType != GroupsCollectionType.MY_DEPARTMENTS_SEARCH
        ) {
            throw IllegalAccessException(
                "For getting groups use ${GetGroupsUseCaseRx::class.java.canonicalName}"
            )
        }

        // Picks the collection type used only when the query is empty. SEARCH falls through to
        // NON_ENTERPRISE_GROUPS.
        val modifiedType = when (groupsType) {
            GroupsCollectionType.MY_BASIC_GROUPS_SEARCH ->
                GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED
            GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH ->
                GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED
            GroupsCollectionType.MY_DEPARTMENTS_SEARCH ->
                GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED
            else -> GroupsCollectionType.NON_ENTERPRISE_GROUPS
        }

        val loader = if (query.isEmpty()) {
            loadAllGroups(networkEid, offset, limit, modifiedType)
        } else {
            // loadSearch takes limit before offset, unlike loadAllGroups, so the argument order
            // differs between these two calls.
            loadSearch(networkEid, query, limit, offset, groupsType)
        }
        return loader
            .doOnSuccess { groupList ->
                if (offset == 0) {
                    // The store key is the original groupsType, not modifiedType, so empty-query
                    // pages are cached under the search type as well.
                    groupRepository.saveGroups(groupsType, null, groupList.map { it.toModel() })
                } else {
                    // Appends for offset > 0. With limit 20, the call at offset 20 adds the second
                    // page after the first page saved at offset 0.
                    groupRepository.addGroups(groupsType, null, groupList.map { it.toModel() })
                }
            }
            .map { groupList ->
                // A full page means more results may be available
                GroupMetaModel(groupList.size == limit)
            }
            .observeOn(scheduler)
    }

    private fun loadSearch(
        networkEid: String,
        query: String,
        limit: Int,
        offset: Int,
        groupsType: GroupsCollectionType
    ) =
        Single.create<List<GroupResponse>> { emitter ->
            if (groupsType == GroupsCollectionType.SEARCH) {
                // Plain SEARCH sends no type or scope filter. The three MY_* types add the map
                // from getTypeAndScope.
                api.searchGroups(networkEid, query, limit, offset).enqueue(getCallback(emitter))
            } else {
                api.searchGroups(networkEid, query, limit, offset, getTypeAndScope(groupsType))
                    .enqueue(getCallback(emitter))
            }
        }

    /**
     * Builds the filter query map for a search request. Any type other than the three MY_* search
     * types throws IllegalArgumentException.
     */
    private fun getTypeAndScope(type: GroupsCollectionType): HashMap<String, String> =
        when (type) {
            GroupsCollectionType.MY_BASIC_GROUPS_SEARCH ->
                hashMapOf("type" to "basic", "scope" to "my_groups")
            GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH ->
                hashMapOf("type" to "business_unit,local_department", "scope" to "my_groups")
            GroupsCollectionType.MY_DEPARTMENTS_SEARCH ->
                hashMapOf("type" to "department", "scope" to "my_groups")
            else -> throw IllegalArgumentException("Wrong group type $type")
        }

    @Suppress("LongParameterList")
    private fun loadAllGroups(
        networkEid: String,
        offset: Int,
        limit: Int,
        groupsType: GroupsCollectionType
    ) =
        Single.create<List<GroupResponse>> { emitter ->
            legacyRepository.getGroups(
                networkEid,
                groupsType,
                null,
                "my_groups",
                limit,
                offset,
                { groups, _ -> emitter.tryOnSuccess(groups) },
                { emitter.tryOnError(it) }
            )
        }.observeOn(scheduler)

    /**
     * Successful responses with a non-null body emit the embedded groups. A non-2xx status or an
     * empty body emits an HttpException wrapping the response. tryOnError drops an error if the
     * Single has already been disposed.
     */
    private fun getCallback(emitter: SingleEmitter<List<GroupResponse>>): Callback<GroupsCollectionResponse> =
        object : Callback<GroupsCollectionResponse> {
            override fun onResponse(
                call: Call<GroupsCollectionResponse>,
                response: Response<GroupsCollectionResponse>
            ) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    emitter.tryOnSuccess(body.embedded.groups)
                } else {
                    emitter.tryOnError(HttpException(response))
                }
            }

            // Transport or conversion failures arrive here rather than in onResponse.
            override fun onFailure(call: Call<GroupsCollectionResponse>, t: Throwable) {
                emitter.tryOnError(t)
            }
        }
}
