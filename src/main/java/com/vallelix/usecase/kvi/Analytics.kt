package com.vallelix.usecase.kvi

/** An analytics backend: set up by a [TrackingModel], it records [Event]s and sends them on. */
interface Analytics {
    /**
     * LoadSessionUseCase calls this after each session load.
     */
    fun init(trackingModel: TrackingModel)

    fun clearAll()

    /**
     * AnalyticsWrapper always passes false for localTracking.
     */
    fun logEvent(event: Event, localTracking: Boolean)

    fun sendEvents()
}
