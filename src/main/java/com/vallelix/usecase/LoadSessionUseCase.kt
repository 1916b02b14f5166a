package com.vallelix.usecase

import com.vallelix.api.webservice.NetworkService
import com.vallelix.api.webservice.UserService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Reads the signed-in user and the active network from the server into the database, where the
 * repositories observe them.
 */
class LoadSessionUseCase(
    private val networkService: NetworkService,
    private val userService: UserService,
    private val dbHandler: IDBHandler
) {
    fun execute(networkEid: String): Completable =
        Single.zip(userService.getActiveUser(networkEid), networkService.getNetwork(networkEid)) { user, network ->
            dbHandler.setActiveProfileUser(user)
            dbHandler.addNetwork(network)
        }.ignoreElement()
}
