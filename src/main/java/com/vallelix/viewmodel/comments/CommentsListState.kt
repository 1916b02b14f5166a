package com.vallelix.viewmodel.comments

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.CommentModel
import com.vallelix.module.data.model.domain.TranslationModel
import com.vallelix.ui.navigation.NavBase
import com.vallelix.viewmodel.rx.OneShot

/**
 * The comments of one parent message as the list shows them; the one-shot fields are events
 * (a screen to open, a notice, an error) consumed once.
 */
data class CommentsListState(
    val comments: List<CommentModel>,
    /** Translations kept for comments, by comment eid. */
    val translations: Map<String, TranslationModel>,
    val expandedComments: Set<String>,
    val activeNetwork: NetworkResponse?,
    val isCommentsDisabled: Boolean,
    val isLoading: Boolean,
    val isLoadingFailed: Boolean,
    val hasMore: Boolean,
    val openCompose: OneShot<CommentsListResult.ComposeComment>,
    val navigateTo: OneShot<NavBase>,
    val showSnackbar: OneShot<SnackbarType>,
    val requestStoragePermission: OneShot<Unit>,
    val error: OneShot<Throwable>
) {
    /**
     * The notice that showSnackbar carries: one per report result and one for a started download.
     */
    enum class SnackbarType { MESSAGE_REPORTED, USER_REPORTED, DOWNLOAD_STARTED }
}
