/*
 * Turns each network-and-user pair into a LockoutModel that joins their ids with the lockout state
 * and toggle value fixed when the collector was built.
 */
package com.vallelix.usecase

import com.vallelix.feature.activitycontrol.LockoutState
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.UserModel
import kotlinx.coroutines.flow.FlowCollector

internal class LockoutModelCollector(
    private val collector: FlowCollector<LockoutModel>,
    private val isActivityControlEnabled: Boolean,
    private val useCase: CheckIsUserLockedOutUseCase,
    private val lockoutState: LockoutState,
) : FlowCollector<Pair<NetworkResponse, UserModel>> {

    override suspend fun emit(value: Pair<NetworkResponse, UserModel>) {
        val (network: NetworkResponse, user: UserModel) = value
        // The flag is true only when activity control is enabled and the use case judges the
        // captured state locked out; with the toggle off, a locked state still yields false.
        val model = LockoutModel(
            isLockedOut = isActivityControlEnabled && useCase.isLockedOut(lockoutState),
            pushState = lockoutState.pushState,
            networkEid = network.eid,
            userEid = user.eid,
        )
        collector.emit(model)
    }
}
