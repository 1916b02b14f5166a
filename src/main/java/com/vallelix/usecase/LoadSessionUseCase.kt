package com.vallelix.usecase

import com.vallelix.api.webservice.NetworkService
import com.vallelix.api.webservice.UserService
import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.kvi.Analytics
import com.vallelix.usecase.kvi.TrackingModel
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Reads the signed-in user and the active network from the server into the database, where the
 * repositories observe them, and starts analytics for the user.
 */
class LoadSessionUseCase(
    private val networkService: NetworkService,
    private val userService: UserService,
    private val dbHandler: IDBHandler,
    private val analytics: Analytics
) {
    /**
     * Both requests must succeed; if either fails, nothing is stored and analytics are not
     * initialised.
     */
    fun execute(networkEid: String): Completable =
        Single.zip(userService.getActiveUser(networkEid), networkService.getNetwork(networkEid)) { user, network ->
            dbHandler.setActiveProfileUser(user)
            // An exception while storing fails the Completable before analytics start.
            dbHandler.addNetwork(network)
            // The network decides whether its users are tracked.
            analytics.init(TrackingModel.MixPanel(true, network.features?.trackingUsersEnabled == true, user.eid, null))
        }.ignoreElement()
}
