/*
 * Lists the requests the comments view model posts to its interactor, one data class per request.
 * Eight of the thirteen carry the network eid; the rest name only a comment, a parent or a url.
 */
package com.vallelix.viewmodel.comments

import com.vallelix.viewmodel.rx.Action

/** What the comments list of a message asks its interactor to do. */
sealed class CommentsListAction : Action {
    /**
     * Carries no network eid because it only starts observing stored comments; LoadData is what
     * fetches them.
     */
    data class SubscribeForData(val parentEid: String) : CommentsListAction()

    /** Requests one page of comments from [offset]. */
    data class LoadData(val networkEid: String, val parentEid: String, val offset: Int) : CommentsListAction()

    /**
     * isLike is the wanted state, not a flip, so posting it twice does not undo it.
     */
    data class ToggleLike(val networkEid: String, val commentEid: String, val isLike: Boolean) : CommentsListAction()

    data class DeleteComment(val networkEid: String, val commentEid: String) : CommentsListAction()

    data class DownloadFile(
        val fileUrl: String?,
        val fileName: String?,
        val mimeType: String?,
        val networkEid: String
    ) : CommentsListAction()

    /**
     * Gives no expanded flag: the expanded set comes back whole in CommentsLoaded.
     */
    data class ExpandComment(val commentEid: String) : CommentsListAction()

    /** Destructured in this order by the interactor. */
    data class OpenComposeComment(val parentEid: String, val commentEid: String) : CommentsListAction()

    /**
     * Translations come back keyed by comment eid in CommentsLoaded; RemoveTranslation drops one
     * by that eid.
     */
    data class TranslateComment(val networkEid: String, val commentEid: String, val parentEid: String) : CommentsListAction()

    data class RemoveTranslation(val commentEid: String) : CommentsListAction()

    data class NavigateToAuthor(val networkEid: String, val authorEid: String) : CommentsListAction()

    data class ReportMessage(val networkEid: String, val messageEid: String) : CommentsListAction()

    data class ReportUser(val networkEid: String, val userEid: String) : CommentsListAction()

    data class HandleUrlClick(val url: String) : CommentsListAction()
}
