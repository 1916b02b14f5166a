package com.vallelix.viewmodel.delegates.htmlbody

import com.vallelix.viewmodel.rx.Action

/** The taps a screen showing an HTML body hands to its view model. */
interface HtmlBodyViewModelDelegate {
    fun onImageClicked(networkEid: String, messageEid: String, imageUrl: String)

    fun onLinkClicked(networkEid: String, url: String)

    /** Turns the taps into [HtmlBodyAction]s and posts them into the view model's actions. */
    class Impl : HtmlBodyViewModelDelegate {
        // Taps before setPostAction are dropped by this no-op.
        private var postAction: (Action) -> Unit = {}

        // Replaces any earlier target, so only the last one set receives taps.
        fun setPostAction(postAction: (Action) -> Unit) {
            this.postAction = postAction
        }

        override fun onImageClicked(networkEid: String, messageEid: String, imageUrl: String) {
            postAction(HtmlBodyAction.ImageClicked(networkEid, messageEid, imageUrl))
        }

        override fun onLinkClicked(networkEid: String, url: String) {
            postAction(HtmlBodyAction.LinkClicked(networkEid, url))
        }
    }
}
