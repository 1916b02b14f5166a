package com.vallelix.storage.repository.group

import com.vallelix.api.webservice.VallelixService
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.GroupsCollectionResponse
import com.vallelix.module.data.model.domain.GroupsCollectionType
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/** Loads pages of a group collection from the server through callbacks; nothing is stored here. */
class GroupRepository(private val api: VallelixService) {

    /**
     * Requests one page; onSuccess gets the groups and whether another page may follow (a full
     * page). A non-2xx answer or one without a body goes to onError as an HttpException.
     */
    @Suppress("LongParameterList")
    fun getGroups(
        networkEid: String,
        type: GroupsCollectionType,
        parentEid: String?,
        scope: String,
        limit: Int,
        offset: Int,
        onSuccess: (List<GroupResponse>, Boolean) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The collection type goes out as its enum name in lower case.
        api.getGroups(networkEid, type.name.lowercase(), parentEid, scope, limit, offset)
            .enqueue(object : Callback<GroupsCollectionResponse> {
                // Retrofit calls onResponse for every HTTP answer, error statuses included, so
                // success is checked here.
                override fun onResponse(call: Call<GroupsCollectionResponse>, response: Response<GroupsCollectionResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        val groups = body.embedded.groups
                        // A full page means more may follow. A last page exactly limit long also
                        // reports true, and the next request then returns an empty page with
                        // false.
                        onSuccess(groups, groups.size == limit)
                    } else {
                        onError(HttpException(response))
                    }
                }

                // Reached when no HTTP answer arrives, or the request or its body can't be built
                // or read.
                override fun onFailure(call: Call<GroupsCollectionResponse>, t: Throwable) {
                    onError(t)
                }
            })
    }
}
