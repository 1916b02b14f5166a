/*
 * Builds a stream of lockout models by pairing the latest lockout state with the activity-control
 * toggle, then, for each pair, following the active network and active user. Each pair becomes a
 * LockoutModelFlow, whose LockoutModelCollector calls back into isLockedOut to set the flag, and
 * repeated equal models are dropped at the end.
 */
package com.vallelix.usecase

import com.vallelix.feature.activitycontrol.LockoutRepository
import com.vallelix.feature.activitycontrol.LockoutState
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.filterSome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

/**
 * Emits user lockout data based on observed models
 *
 * Uses
 * - [LockoutRepository.observeLockout]
 * - [FeatureToggleRepositoryCo.observeCombinedToggles]
 * - [NetworkRepositoryCo.observeActiveNetwork]
 * - [UserRepository.observeActiveUserCo]
 */
class CheckIsUserLockedOutUseCase(
    private val networkRepositoryCo: NetworkRepositoryCo,
    private val userRepository: UserRepository,
    private val featureToggleRepository: FeatureToggleRepositoryCo,
    private val lockoutRepository: LockoutRepository,
) {

    fun execute(): Flow<LockoutModel> {
        val lockoutStateFlow: Flow<LockoutState> = lockoutRepository.observeLockout()
            .distinctUntilChanged()
        // The toggle models are reduced to their activityControl flag and deduplicated here, so
        // toggle updates that leave this flag unchanged never reach transformLatest.
        val isToggleActiveFlow: Flow<Boolean> = featureToggleRepository.observeCombinedToggles()
            .let(::ActivityControlFlow)
            .distinctUntilChanged()

        return lockoutStateFlow
            .combineLatestWithPair(isToggleActiveFlow)
            .transformLatest { (lockoutState, isActivityControlEnabled) ->
                emitAll(
                    networkRepositoryCo.observeActiveNetwork()
                        .combineLatestWithPair(userRepository.observeActiveUserCo().filterSome())
                        .let { upstream ->
                            LockoutModelFlow(
                                upstream = upstream,
                                isActivityControlEnabled = isActivityControlEnabled,
                                useCase = this@CheckIsUserLockedOutUseCase,
                                lockoutState = lockoutState,
                            )
                        }
                )
            }
            .distinctUntilChanged()
    }

    /**
     * Only an unaccepted statement together with used-up daily usage counts as locked out; an
     * accepted statement with usage over gives false.
     */
    internal fun isLockedOut(state: LockoutState): Boolean {
        return state.isStatementAccepted.not() && state.dailyUsageOver
    }
}
