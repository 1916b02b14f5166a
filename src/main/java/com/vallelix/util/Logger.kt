package com.vallelix.util

import android.util.Log

/**
 * Reports what the app did not expect to Android's log: through an instance (view models get
 * one) or statically.
 */
class Logger {

    /** Logs [message] as a warning under the app's tag. */
    fun report(message: String) {
        reportWarning(TAG, message)
    }

    companion object {
        private const val TAG = "Vallelix"

        /** Logs a warning under [tag] with [message] and/or the stack trace of [throwable]. */
        @JvmStatic
        fun reportWarning(tag: String, message: String? = null, throwable: Throwable? = null) {
            // With no message, the throwable's message is logged, or an empty string when that is
            // null too.
            Log.w(tag, message ?: throwable?.message.orEmpty(), throwable)
        }
    }
}
