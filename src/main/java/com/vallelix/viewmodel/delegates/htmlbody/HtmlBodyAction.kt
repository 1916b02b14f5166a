package com.vallelix.viewmodel.delegates.htmlbody

import com.vallelix.viewmodel.rx.Action

/** Taps in a rendered HTML body, posted by [HtmlBodyViewModelDelegate.Impl]. */
sealed class HtmlBodyAction : Action {
    /** [imageUrl] was tapped in the body of [messageEid] (a message or page). */
    data class ImageClicked(val networkEid: String, val messageEid: String, val imageUrl: String) : HtmlBodyAction()

    /**
     * Posted for a link tapped in the body, with the network it was shown in.
     */
    data class LinkClicked(val networkEid: String, val url: String) : HtmlBodyAction()
}
