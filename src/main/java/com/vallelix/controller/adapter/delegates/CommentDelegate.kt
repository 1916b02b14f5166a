/*
 * Builds comment rows in code for a DelegatableAdapter: a vertical LinearLayout with the author's
 * name in bold above the body. RecyclerView reuses holders, so each bind sets both texts again.
 */
package com.vallelix.controller.adapter.delegates

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.module.data.model.domain.CommentModel

/** A comment row: the author's name above the comment's text. */
class CommentDelegate : AdapterDelegate<CommentModel, CommentDelegate.ViewHolder> {
    /**
     * Uses the identity hash of the class, which is stable for one process run. DelegatableAdapter
     * uses it to find this delegate again in onCreateViewHolder.
     */
    override fun getViewType(): Int = CommentModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is CommentModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Converts 8 dp to pixels and truncates: density 2.0 gives 16, and density 1.33 gives 10.
        val padding = (8 * parent.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, padding, 0, padding)
        }
        val author = TextView(parent.context).apply { setTypeface(typeface, Typeface.BOLD) }
        val body = TextView(parent.context)
        layout.addView(author)
        layout.addView(body)
        return ViewHolder(layout, author, body)
    }

    override fun onBindViewHolder(item: CommentModel, holder: ViewHolder) {
        // A missing author or name shows an empty line, which also clears any name left from the
        // row's previous comment.
        holder.authorTextView.text = item.author?.name?.fullName
        holder.bodyTextView.text = item.body
    }

    class ViewHolder(
        itemView: LinearLayout,
        val authorTextView: TextView,
        val bodyTextView: TextView
    ) : RecyclerView.ViewHolder(itemView)
}
