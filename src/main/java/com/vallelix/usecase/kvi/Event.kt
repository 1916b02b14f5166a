package com.vallelix.usecase.kvi

/** An analytics event; MixpanelAnalyticsImpl handles exactly these two kinds. */
sealed class Event {
    /**
     * An object, so every Test is the same instance.
     */
    object Test : Event()

    /** [name] is one of [Events]; [params] are keyed by [Properties]. */
    data class SimpleEvent(val name: String, val params: Map<String, String>? = null) : Event()
}
