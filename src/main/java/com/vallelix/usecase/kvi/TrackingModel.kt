package com.vallelix.usecase.kvi

/** Whether and as whom the user is tracked. */
sealed class TrackingModel {
    /**
     * [isTrackingEnabled]: analytics are on for the app; [shouldTrack]: the user agreed to be tracked;
     * [properties] go out with every event.
     */
    data class MixPanel(
        val isTrackingEnabled: Boolean,
        val shouldTrack: Boolean,
        val trackingId: String,
        val properties: Map<String, String>?
    ) : TrackingModel()
}
