package com.vallelix.service

import java.util.Date

/** Presence of a user. */
sealed class Status {
    data class Offline(val lastSeen: Date?) : Status()

    object Online : Status()
}
