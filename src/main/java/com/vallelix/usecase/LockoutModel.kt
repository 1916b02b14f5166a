package com.vallelix.usecase

import com.vallelix.feature.activitycontrol.LockoutState

/** Whether the active user of the active network is locked out, and whether pushes may reach them. */
data class LockoutModel(
    val isLockedOut: Boolean,
    val pushState: LockoutState.PushState,
    val networkEid: String,
    val userEid: String,
)
