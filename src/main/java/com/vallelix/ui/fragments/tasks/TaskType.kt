package com.vallelix.ui.fragments.tasks

import com.vallelix.module.data.model.domain.HasTaskModel

/** A task's kind as the screens name it; type is the name the API uses. */
enum class TaskType(val type: String) {
    /**
     * type is the value TaskOperation.Duplicate carries as taskType.
     */
    INDIVIDUAL("individual"), SHARED("shared"), SPLIT("split");

    companion object {
        /** Unknown or missing types show as individual tasks. */
        fun fromDomain(type: HasTaskModel.Type?): TaskType = when (type) {
            HasTaskModel.Type.SHARED -> SHARED
            HasTaskModel.Type.SPLIT -> SPLIT
            else -> INDIVIDUAL
        }
    }
}

/** What the host is asked to do with a task from its options. */
sealed class TaskOperation {
    data class Edit(val taskEid: String) : TaskOperation()

    /**
     * taskType holds the API name (TaskType.type); origin names the asking screen, e.g. "task
     * list".
     */
    data class Duplicate(val taskEid: String, val copyAttachments: Boolean, val taskType: String, val origin: String) : TaskOperation()
}
