package com.vallelix.controller.adapter.delegates.renderers

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import com.vallelix.ui.models.HasBody

/**
 * Shows a message body in [textView]. Web urls in it are clickable and reported to [onLinkClick];
 * with [onMentionClick] set, mentions are clickable too and report the mentioned user's eid.
 */
class BodyRenderer(
    private val textView: TextView,
    private val onMentionClick: ((eid: String) -> Unit)?,
    private val onLinkClick: (url: String) -> Unit
) {
    fun render(model: HasBody) {
        val text = SpannableString(model.body.text)
        Linkify.addLinks(text, Linkify.WEB_URLS)
        // Linkify's spans would open a browser themselves; each is replaced by one that reports its url.
        text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
            val start = text.getSpanStart(span)
            // Both ends are read before removeSpan, after which getSpanStart would answer -1.
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            text.setSpan(clickable { onLinkClick(span.url) }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Without onMentionClick, mentions stay plain text. Mentions that reach past the text are
        // skipped, since setSpan would throw: with 10 characters, start 8 and length 3 end at 11,
        // so that mention is dropped.
        onMentionClick?.let { onMention ->
            model.body.mentions
                .filter { it.start >= 0 && it.start + it.length <= text.length }
                .forEach { text.setSpan(clickable { onMention(it.eid) }, it.start, it.start + it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
        textView.text = text
        // Without LinkMovementMethod the clickable spans ignore taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun clickable(onClick: () -> Unit) = object : ClickableSpan() {
        override fun onClick(widget: View) = onClick()
    }
}
