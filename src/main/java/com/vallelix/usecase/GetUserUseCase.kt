package com.vallelix.usecase

import com.vallelix.api.webservice.UserService
import com.vallelix.module.data.model.api.response.UserResponse
import io.reactivex.rxjava3.core.Single

/** A user of the network, as the API has it. */
class GetUserUseCase(private val api: UserService) {
    /**
     * A single request that emits once; nothing is stored and no later changes follow.
     */
    fun observeUser(networkEid: String, userEid: String): Single<UserResponse> = api.getUser(networkEid, userEid)
}
