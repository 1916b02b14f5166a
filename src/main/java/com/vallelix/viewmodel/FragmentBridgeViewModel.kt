package com.vallelix.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.ActivityConfiguration

/**
 * Shared by a host activity and its fragments: each fragment sets the activity configuration
 * (title, elevation, fab, bottom navigation) of its navigation destination; the host observes it.
 */
class FragmentBridgeViewModel : ViewModel() {
    private val configurations = MutableLiveData<Map<Int, ActivityConfiguration>>(emptyMap())

    fun updateActivityConfiguration(destinationId: Int, configuration: ActivityConfiguration) {
        // A new map each time, so observers get a new value. This replaces the destination's
        // earlier entry and keeps the others. It must run on the main thread.
        configurations.value = configurations.value.orEmpty() + (destinationId to configuration)
    }

    /** The configuration set for each destination id, as it changes. */
    fun observeActivityConfiguration(owner: LifecycleOwner, observer: Observer<Map<Int, ActivityConfiguration>>) =
        configurations.observe(owner, observer)
}
