package com.vallelix.ui.activities

import com.vallelix.ui.view.FabState

/** How the host activity shows a destination: toolbar title and elevation, fab, bottom navigation. */
data class ActivityConfiguration(
    val titleFragment: String,
    val elevation: Float = 0f,
    val fabState: FabState = FabState.NONE,
    val showBottomNav: Boolean = false
)
