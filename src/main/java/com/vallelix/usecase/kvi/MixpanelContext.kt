package com.vallelix.usecase.kvi

/** The Mixpanel project token, a setting given by whoever builds the app's object graph. */
class MixpanelContext(private val token: String) {
    /**
     * Fixed at construction; there is no setter.
     */
    fun getToken(): String = token
}
