package com.vallelix.error

import android.app.Activity
import android.widget.Toast
import com.vallelix.util.Logger

/** Tells the user that something failed, with the error's message, and logs it. */
object ErrorHandler {
    fun handleError(activity: Activity, throwable: Throwable) {
        Logger.reportWarning(activity.javaClass.simpleName, throwable = throwable)
        // Falls back to the class name so the toast is never blank when the throwable has no
        // message.
        Toast.makeText(activity, throwable.message ?: throwable.javaClass.simpleName, Toast.LENGTH_LONG).show()
    }
}
