package com.vallelix.viewmodel.tasks

import com.vallelix.ui.models.TaskDetailUiModel
import com.vallelix.ui.navigation.NavBase
import com.vallelix.viewmodel.rx.OneShot

/** The task detail screen: the task (null until stored), its loading indicators and one-shot events. */
data class TaskDetailState(
    val task: TaskDetailUiModel?,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val taskDeleted: OneShot<Unit>,
    val requestStoragePermission: OneShot<Unit>,
    val showSnackbar: OneShot<SnackbarType>,
    val openImagesScreen: OneShot<ImagesScreenArgs>,
    val error: OneShot<Throwable>,
    val navigateTo: OneShot<NavBase>
) {
    /**
     * The only snackbar is the one for a started download.
     */
    enum class SnackbarType { DOWNLOAD_STARTED }

    /** The task's images, in attachment order, and the one tapped. */
    data class ImagesScreenArgs(val selectedPosition: Int, val imageUrls: List<String>, val imageNames: List<String>)
}
