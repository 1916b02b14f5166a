package com.vallelix.usecase.kvi

/** Keys of the properties sent with every event; [property] is the text the backend receives. */
enum class SuperProperties(val property: String) {
    /**
     * Events sent after a text change carry the new key, not the old one.
     */
    WHITE_LABEL_APP_NAME("White label app name"),
    APP_VERSION("App version"),
    PLATFORM("Platform"),
    API_VERSION("API version"),
    ENVIRONMENT("Environment")
}
