package com.vallelix.viewmodel.tasks

import java.net.URL

/** The feedback toggle of the tasks screen and, while it is on, the network's feedback form url. */
data class ToggleModel(
    val showGiveFeedbackToggle: Boolean,
    val feedbackFormUrl: URL? = null
)
