/*
 * Enumerates what the comments interactor reports back. CommentsListViewModel's reducer copies
 * loaded data and loading flags into the state. Reports, navigations, permission requests and
 * errors become one-shot events.
 */
package com.vallelix.viewmodel.comments

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.CommentModel
import com.vallelix.module.data.model.domain.RestrictableModel
import com.vallelix.module.data.model.domain.TranslationModel
import com.vallelix.ui.navigation.NavBase
import com.vallelix.viewmodel.rx.Result

/** What the comments interactor reports back. */
sealed class CommentsListResult : Result {
    /**
     * Reduced to a NavigateToUserFailed navigation with the UserAnonymized reason, so no profile
     * opens.
     */
    object BlockNavigateToAnonymizedAuthor : CommentsListResult()
    object FileDownloadStarted : CommentsListResult()
    /**
     * Sets isLoadingFailed only; isLoading stays true until LoadingFinished arrives.
     */
    object LoadingFailed : CommentsListResult()
    object LoadingFinished : CommentsListResult()
    object LoadingStarted : CommentsListResult()
    object MessageReported : CommentsListResult()
    object RequestStoragePermission : CommentsListResult()
    object UserReported : CommentsListResult()

    /** The stored comments with their translations (keyed by comment eid) and the parent's restriction state. */
    data class CommentsLoaded(
        val lockedState: RestrictableModel.State?,
        val comments: List<CommentModel>,
        val activeNetwork: NetworkResponse,
        val expandedComments: Set<String>,
        val translations: Map<String, TranslationModel>
    ) : CommentsListResult()

    data class ComposeComment(val composeTitle: String, val commentEid: String) : CommentsListResult()
    data class Error(val throwable: Throwable) : CommentsListResult()
    data class HasMoreChanged(val hasMore: Boolean) : CommentsListResult()
    data class Navigation(val navigation: NavBase) : CommentsListResult()
    /**
     * Carries only the eid, which the reducer wraps in NavigateToUser; Navigation instead carries
     * a ready NavBase.
     */
    data class NavigateToAuthor(val authorEid: String) : CommentsListResult()
}
