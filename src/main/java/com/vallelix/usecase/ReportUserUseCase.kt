package com.vallelix.usecase

import com.vallelix.api.webservice.UserService
import io.reactivex.rxjava3.core.Completable

/** Reports a user to the network's moderators. */
class ReportUserUseCase(private val api: UserService) {
    /**
     * Only the server is told; nothing local changes.
     */
    fun executeRx(networkEid: String, userEid: String): Completable = api.reportUser(networkEid, userEid)
}
