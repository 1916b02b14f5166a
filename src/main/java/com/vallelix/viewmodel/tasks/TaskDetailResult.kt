package com.vallelix.viewmodel.tasks

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.viewmodel.rx.Result

/** What TaskDetailInteractor reports; the message actions it hands on report MessageDetailResult. */
sealed class TaskDetailResult : Result {
    /** The stored task, with the active user it is shown to. */
    data class TaskLoaded(val task: MessageResponse, val activeUserEid: String?) : TaskDetailResult()

    /**
     * The reducer sets isRefreshing or isLoading depending on the flag.
     */
    data class LoadingStarted(val isRefreshing: Boolean) : TaskDetailResult()

    /**
     * Clears both indicators, whichever one the fetch started.
     */
    object LoadingFinished : TaskDetailResult()

    object TaskDeleted : TaskDetailResult()

    data class OpenImagesScreen(val args: TaskDetailState.ImagesScreenArgs) : TaskDetailResult()

    /**
     * Also ends loading: the reducer clears both indicators.
     */
    data class Error(val throwable: Throwable) : TaskDetailResult()
}
