package com.vallelix.viewmodel.tasks

import com.vallelix.module.data.model.domain.TaskModel
import java.net.URL

sealed class TasksResult {

    /**
     * OtherTasks and MyTasks only group names; their members extend TasksResult, so each list's
     * loading and error results are told apart by type.
     */
    sealed class OtherTasks {
        data class LoadingStarted(val isRefreshing: Boolean) : TasksResult()

        object LoadingFinished : TasksResult()

        data class Error(val throwable: Throwable) : TasksResult()
    }

    sealed class MyTasks {
        data class LoadingStarted(val isRefreshing: Boolean) : TasksResult()

        object LoadingFinished : TasksResult()

        data class Error(val throwable: Throwable) : TasksResult()
    }

    /**
     * Carries both lists at once. Loading ends with each list's LoadingFinished or Error, when its
     * fetch is over, not with the stored lists.
     */
    data class LoadingSucceeded(
        val activeUserEid: String,
        val myTasks: List<TaskModel>,
        val otherTasks: List<TaskModel>,
        val isFeedbackActive: Boolean,
        val feedbackUrl: URL?
    ) : TasksResult()

    object NewTasksAvailable : TasksResult()
    data class Error(val throwable: Throwable) : TasksResult()
}
