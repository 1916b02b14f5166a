/*
 * Turns the comments list's calls into CommentsListAction objects posted to the interactor. It
 * gives RxViewModel the starting state and the reducer that folds each CommentsListResult into
 * CommentsListState. Each public method only posts an action, and any work happens in the
 * interactor. Results describing data or loading overwrite fields. Results describing something to
 * do once are wrapped in a fresh OneShot, which each consumer reads once.
 */
package com.vallelix.viewmodel.comments

import com.vallelix.ui.navigation.NavigateToUser
import com.vallelix.ui.navigation.NavigateToUserFailed
import com.vallelix.viewmodel.comments.CommentsListAction.DeleteComment
import com.vallelix.viewmodel.comments.CommentsListAction.DownloadFile
import com.vallelix.viewmodel.comments.CommentsListAction.ExpandComment
import com.vallelix.viewmodel.comments.CommentsListAction.HandleUrlClick
import com.vallelix.viewmodel.comments.CommentsListAction.LoadData
import com.vallelix.viewmodel.comments.CommentsListAction.NavigateToAuthor
import com.vallelix.viewmodel.comments.CommentsListAction.OpenComposeComment
import com.vallelix.viewmodel.comments.CommentsListAction.RemoveTranslation
import com.vallelix.viewmodel.comments.CommentsListAction.ReportMessage
import com.vallelix.viewmodel.comments.CommentsListAction.ReportUser
import com.vallelix.viewmodel.comments.CommentsListAction.SubscribeForData
import com.vallelix.viewmodel.comments.CommentsListAction.ToggleLike
import com.vallelix.viewmodel.comments.CommentsListAction.TranslateComment
import com.vallelix.viewmodel.comments.CommentsListState.SnackbarType
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel

/** The comments list of one parent message (embedded by the task detail screen). */
class CommentsListViewModel(
    interactor: CommentsListInteractor
) : RxViewModel<CommentsListAction, CommentsListResult, CommentsListState>(interactor) {

    /**
     * Starts empty, not loading, not failed, with hasMore false, comments enabled and no event
     * pending. activeNetwork stays null until the first CommentsLoaded.
     */
    override fun getDefaultState() = CommentsListState(
        comments = emptyList(),
        translations = emptyMap(),
        expandedComments = emptySet(),
        activeNetwork = null,
        isCommentsDisabled = false,
        isLoading = false,
        isLoadingFailed = false,
        hasMore = false,
        openCompose = OneShot.empty(),
        navigateTo = OneShot.empty(),
        showSnackbar = OneShot.empty(),
        requestStoragePermission = OneShot.empty(),
        error = OneShot.empty()
    )

    /**
     * Each result changes only its own fields and copies the rest. CommentsLoaded replaces the
     * list, translations and expanded set rather than merging, so whatever it carries is exactly
     * what the list shows. A null lockedState counts as comments enabled. Navigation,
     * NavigateToAuthor and BlockNavigateToAnonymizedAuthor share navigateTo, so the latest one
     * wins.
     */
    override fun stateReducer(): (CommentsListState, CommentsListResult) -> CommentsListState = { state, result ->
        when (result) {
            is CommentsListResult.CommentsLoaded -> state.copy(
                comments = result.comments,
                translations = result.translations,
                expandedComments = result.expandedComments,
                activeNetwork = result.activeNetwork,
                isCommentsDisabled = result.lockedState?.isCommentsDisabled ?: false
            )
            // A new load clears an earlier failure, so a retry starts from a clean flag.
            CommentsListResult.LoadingStarted -> state.copy(isLoading = true, isLoadingFailed = false)
            CommentsListResult.LoadingFinished -> state.copy(isLoading = false)
            // This does not end loading. For example, LoadingStarted, LoadingFailed,
            // LoadingFinished gives isLoading/isLoadingFailed as true/false, then true/true, then
            // false/true.
            CommentsListResult.LoadingFailed -> state.copy(isLoadingFailed = true)
            is CommentsListResult.HasMoreChanged -> state.copy(hasMore = result.hasMore)
            is CommentsListResult.ComposeComment -> state.copy(openCompose = OneShot(result))
            is CommentsListResult.Navigation -> state.copy(navigateTo = OneShot(result.navigation))
            is CommentsListResult.NavigateToAuthor -> state.copy(navigateTo = OneShot(NavigateToUser(result.authorEid)))
            // An anonymized author has no profile: the screen is told why nothing opens.
            CommentsListResult.BlockNavigateToAnonymizedAuthor ->
                state.copy(navigateTo = OneShot(NavigateToUserFailed(ReasonNavigateFailed.UserAnonymized)))
            // The three snackbar results share one field, so if two arrive before the screen reads
            // it, only the later one remains.
            CommentsListResult.MessageReported -> state.copy(showSnackbar = OneShot(SnackbarType.MESSAGE_REPORTED))
            CommentsListResult.UserReported -> state.copy(showSnackbar = OneShot(SnackbarType.USER_REPORTED))
            CommentsListResult.FileDownloadStarted -> state.copy(showSnackbar = OneShot(SnackbarType.DOWNLOAD_STARTED))
            CommentsListResult.RequestStoragePermission -> state.copy(requestStoragePermission = OneShot(Unit))
            is CommentsListResult.Error -> state.copy(error = OneShot(result.throwable))
        }
    }

    /** Starts showing the stored comments of [parentEid]; loadData fetches them. */
    fun subscribe(parentEid: String) = postAction(SubscribeForData(parentEid))

    /** Fetches the newest page of comments (first load and refresh). */
    fun loadData(networkEid: String, parentEid: String) = postAction(LoadData(networkEid, parentEid, 0))

    /** Fetches the page after the [offset] comments already shown. */
    fun loadMore(networkEid: String, parentEid: String, offset: Int) = postAction(LoadData(networkEid, parentEid, offset))

    fun toggleLike(networkEid: String, commentEid: String, isLike: Boolean) =
        postAction(ToggleLike(networkEid, commentEid, isLike))

    /**
     * No result is specific to deletion; any change to the list reaches the state through
     * CommentsLoaded.
     */
    fun delete(networkEid: String, commentEid: String) = postAction(DeleteComment(networkEid, commentEid))

    /**
     * The expanded set in the state changes only when a CommentsLoaded carries a new set.
     */
    fun expand(commentEid: String) = postAction(ExpandComment(commentEid))

    /**
     * The translation reaches the state only once a CommentsLoaded carries it in its translations
     * map.
     */
    fun translate(networkEid: String, commentEid: String, parentEid: String) =
        postAction(TranslateComment(networkEid, commentEid, parentEid))

    fun removeTranslation(commentEid: String) = postAction(RemoveTranslation(commentEid))

    /**
     * The matching result, MessageReported, becomes a MESSAGE_REPORTED snackbar event.
     */
    fun reportMessage(networkEid: String, messageEid: String) = postAction(ReportMessage(networkEid, messageEid))

    fun reportUser(networkEid: String, userEid: String) = postAction(ReportUser(networkEid, userEid))

    /**
     * Answered by NavigateToAuthor or by BlockNavigateToAnonymizedAuthor; both end in navigateTo.
     */
    fun navigateToAuthor(networkEid: String, authorEid: String) = postAction(NavigateToAuthor(networkEid, authorEid))

    fun handleUrlClick(url: String) = postAction(HandleUrlClick(url))

    /**
     * Nulls pass through unchanged. The download-related results are FileDownloadStarted and
     * RequestStoragePermission.
     */
    fun downloadFile(fileUrl: String?, fileName: String?, mimeType: String?, networkEid: String) =
        postAction(DownloadFile(fileUrl, fileName, mimeType, networkEid))

    /** Opens the compose screen for a comment on [parentEid], replying to [commentEid]. */
    fun openCompose(parentEid: String, commentEid: String) = postAction(OpenComposeComment(parentEid, commentEid))
}
