package com.vallelix.usecase

import com.vallelix.api.webservice.VallelixService
import com.vallelix.module.data.model.api.response.UserSettingsResponse
import io.reactivex.rxjava3.core.Single

/**
 * Holds no state and only forwards to the API, so retries and caching are up to the caller.
 */
class LoadUserSettingsUseCase(private val api: VallelixService) {

    /** Fetches the active user's settings in the network; nothing is stored. */
    fun execute(networkEid: String): Single<UserSettingsResponse> = api.getUserSettings(networkEid)
}
