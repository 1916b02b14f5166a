/*
 * Shows task attachments as clickable text rows in a DelegatableAdapter. Each holder sets its
 * click listener once, at creation, and the listener reads the attachment stored by the latest
 * bind. A reused row therefore reports the item it shows now.
 */
package com.vallelix.controller.adapter.delegates

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.ui.models.TaskFileAttachmentUiModel

/** An attachment row of the task detail screen: the file's name; a tap hands the attachment to onClick. */
class TaskAttachmentDelegate(
    private val onClick: (TaskFileAttachmentUiModel) -> Unit
) : AdapterDelegate<TaskFileAttachmentUiModel, TaskAttachmentDelegate.ViewHolder> {
    override fun getViewType(): Int = TaskFileAttachmentUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is TaskFileAttachmentUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Converts 16 dp to pixels on every side; density 3.0 gives 48.
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        return ViewHolder(
            TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
            }
        )
    }

    override fun onBindViewHolder(item: TaskFileAttachmentUiModel, holder: ViewHolder) = holder.bind(item)

    /**
     * Declared inner so the listener can call the delegate's onClick.
     */
    inner class ViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
        // Set by bind. A click before the first bind would throw
        // UninitializedPropertyAccessException.
        private lateinit var attachment: TaskFileAttachmentUiModel

        init {
            textView.setOnClickListener { onClick(attachment) }
        }

        fun bind(attachment: TaskFileAttachmentUiModel) {
            this.attachment = attachment
            textView.text = attachment.name
        }
    }
}
