// Stand-in for WordPress Aztec's AztecText (the library is not served): shows HTML through
// Android's Html and reports taps on images, videos and links to the listeners set on it.
package org.wordpress.aztec

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows HTML read-only through Android's Html and its spans, unlike Aztec's AztecText, an editable
 * text view with its own HTML parser. Videos are rewritten to links with a private scheme, so
 * their taps reach the video listener.
 */
open class AztecText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    interface OnImageTappedListener {
        fun onImageTapped(attrs: AztecAttributes, naturalWidth: Int, naturalHeight: Int)
    }

    interface OnVideoTappedListener {
        fun onVideoTapped(attrs: AztecAttributes)
    }

    interface OnLinkTappedListener {
        fun onLinkTapped(widget: View, url: String)
    }

    private var linkTapEnabled = false
    private var onImageTappedListener: OnImageTappedListener? = null
    private var onVideoTappedListener: OnVideoTappedListener? = null
    private var onLinkTappedListener: OnLinkTappedListener? = null

    init {
        movementMethod = LinkMovementMethod.getInstance()
    }

    fun setLinkTapEnabled(enabled: Boolean) {
        linkTapEnabled = enabled
    }

    fun setOnImageTappedListener(listener: OnImageTappedListener?) {
        onImageTappedListener = listener
    }

    fun setOnVideoTappedListener(listener: OnVideoTappedListener?) {
        onVideoTappedListener = listener
    }

    fun setOnLinkTappedListener(listener: OnLinkTappedListener?) {
        onLinkTappedListener = listener
    }

    /**
     * Shows [source]. A video becomes a tappable "video" line (Android's Html drops the tag), an
     * image a tappable image, a link a tappable link.
     */
    @Suppress("UNUSED_PARAMETER")
    fun fromHtml(source: String, isInit: Boolean = true) {
        val withVideos = VIDEO.replace(source) { """<a href="$VIDEO_SCHEME${it.groupValues[1]}">video</a>""" }
        val text = SpannableStringBuilder(Html.fromHtml(withVideos, Html.FROM_HTML_MODE_LEGACY))
        text.getSpans(0, text.length, ImageSpan::class.java).forEach { span ->
            val src = span.source.orEmpty()
            replace(text, span, object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Natural width and height are always given as 0 here, unlike Aztec, which
                    // reports the image's size.
                    onImageTappedListener?.onImageTapped(attributes(src), 0, 0)
                }
            }, keep = true)
        }
        text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
            val url = span.url
            replace(text, span, object : ClickableSpan() {
                override fun onClick(widget: View) {
                    when {
                        url.startsWith(VIDEO_SCHEME) ->
                            onVideoTappedListener?.onVideoTapped(attributes(url.removePrefix(VIDEO_SCHEME)))
                        linkTapEnabled -> onLinkTappedListener?.onLinkTapped(widget, url)
                    }
                }
            }, keep = false)
        }
        setText(text, BufferType.SPANNABLE)
    }

    private fun replace(text: SpannableStringBuilder, span: Any, clickable: ClickableSpan, keep: Boolean) {
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        if (!keep) text.removeSpan(span)
        text.setSpan(clickable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun attributes(src: String) = AztecAttributes().apply { setValue("src", src) }

    private companion object {
        const val VIDEO_SCHEME = "aztec-video:"
        val VIDEO = Regex("""<video[^>]*\bsrc\s*=\s*["']([^"']*)["'][^>]*>(?:.*?</video>)?""", RegexOption.DOT_MATCHES_ALL)
    }
}
