package com.vallelix.feature.activitycontrol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the user accepted the activity statement, is over the daily usage, and may get pushes. */
data class LockoutState(val isStatementAccepted: Boolean, val dailyUsageOver: Boolean, val pushState: PushState) {
    enum class PushState { ALLOWED, BLOCKED }
}

/** The user's current lockout state, in memory; starts accepted and within usage. */
class LockoutRepository {
    /**
     * Starts unlocked so observers get a value at once; nothing is persisted, so a new instance
     * forgets saved states.
     */
    private val state = MutableStateFlow(LockoutState(isStatementAccepted = true, dailyUsageOver = false, pushState = LockoutState.PushState.ALLOWED))

    fun observeLockout(): Flow<LockoutState> = state

    fun saveLockout(lockoutState: LockoutState) {
        // StateFlow drops a value equal to the current one, so saving the same state twice emits
        // once.
        state.value = lockoutState
    }
}
