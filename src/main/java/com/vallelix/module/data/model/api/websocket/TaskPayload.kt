package com.vallelix.module.data.model.api.websocket

import com.vallelix.module.data.model.api.response.UserResponse

/** A task event as the notification bus carries it (JSON). */
data class TaskPayload(val event: Event, val taskEid: String, val completedBy: UserResponse? = null) {
    /**
     * Names must match the event strings in the JSON exactly.
     */
    enum class Event { CREATED, DELETED, COMPLETED, ONGOING }
}
