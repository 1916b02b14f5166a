package com.vallelix.usecase.kvi

/** What screens log through: hands each event to [analytics] (the app's MixpanelAnalyticsImpl). */
class AnalyticsWrapper(private val analytics: Analytics) {
    /**
     * Screens never choose local tracking; it is always false here.
     */
    fun logEvent(event: Event) = analytics.logEvent(event, localTracking = false)
}
