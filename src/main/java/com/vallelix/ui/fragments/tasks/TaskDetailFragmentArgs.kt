package com.vallelix.ui.fragments.tasks

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the task detail destination, in the shape Safe Args generates (navArgs() calls fromBundle). */
data class TaskDetailFragmentArgs(val taskEid: String) : NavArgs {
    companion object {
        /**
         * Static, as generated args are; a bundle without taskEid throws IllegalArgumentException
         * instead of giving an empty id.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): TaskDetailFragmentArgs =
            TaskDetailFragmentArgs(requireNotNull(bundle.getString("taskEid")) { "Required argument \"taskEid\" is missing" })
    }
}
