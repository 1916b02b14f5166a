/*
 * Cold flow that, on each collect, subscribes to the network-and-user pairs through a
 * LockoutModelCollector carrying the toggle value, lockout state and use case. A new instance is
 * made per lockout/toggle pair, so these values stay fixed for the whole collection.
 */
package com.vallelix.usecase

import com.vallelix.feature.activitycontrol.LockoutState
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.UserModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LockoutModelFlow(
    private val upstream: Flow<Pair<NetworkResponse, UserModel>>,
    private val isActivityControlEnabled: Boolean,
    private val useCase: CheckIsUserLockedOutUseCase,
    private val lockoutState: LockoutState,
) : Flow<LockoutModel> {

    override suspend fun collect(collector: FlowCollector<LockoutModel>) {
        upstream.collect(
            LockoutModelCollector(
                collector = collector,
                isActivityControlEnabled = isActivityControlEnabled,
                useCase = useCase,
                lockoutState = lockoutState,
            )
        )
    }
}
