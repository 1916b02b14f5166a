/*
 * Displays task rows in a RecyclerView as one adapter delegate: the adapter routes TaskItemUiModel
 * items here through isForViewType, onCreateViewHolder inflates a row binding, and
 * onBindViewHolder passes the item to ViewHolder.bind. Each holder stores the bound task in a
 * field, and its click listeners, set once when the holder is created, read that field when
 * tapped. The taskRedesignEnabled flag picks one of two layouts inside the same binding. Both
 * branches set the visibility of every view they share, so a recycled row drops the other layout's
 * state.
 */
package com.vallelix.controller.adapter.delegates

import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.vallelix.api.GlideApp
import com.vallelix.extensions.getInflater
import com.vallelix.extensions.setCheckedSilently
import com.vallelix.extensions.setDrawableColorFilter
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.util.NetworkColors

import nl.vallelix.candid.R
import nl.vallelix.vallelix.databinding.RowTaskBinding

class TaskDelegate(
    private val updateTaskStatusClickListener: (String, Boolean) -> Unit = { _, _ -> },
    private val showTaskDetailClickListener: (String) -> Unit = { },
    private val taskItemOptionsClickListener: (TaskUiModel.TaskItemUiModel) -> Unit = { },
    private val taskRedesignEnabled: Boolean
) : AdapterDelegate<TaskUiModel.TaskItemUiModel, TaskDelegate.ViewHolder> {
    // Every TaskItemUiModel row shares this one view type, taken from the hash of the class
    // object.
    override fun getViewType(): Int = TaskUiModel.TaskItemUiModel::class.java.hashCode()

    override fun isForViewType(
        item: Any,
        position: Int
    ): Boolean {
        return item is TaskUiModel.TaskItemUiModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // attachToParent is false because RecyclerView attaches the row itself.
        return ViewHolder(RowTaskBinding.inflate(parent.context.getInflater(), parent, false))
    }

    override fun onBindViewHolder(
        item: TaskUiModel.TaskItemUiModel,
        holder: ViewHolder
    ) {
        holder.bind(item)
    }

    inner class ViewHolder(private val binding: RowTaskBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Set only in bind. A tap that arrives before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var task: TaskUiModel.TaskItemUiModel
        /**
         * Read once, when the holder is built, so existing holders keep the colour they were
         * created with.
         */
        private val toolbarBgColor: Int = NetworkColors.instance.toolbarBgColor

        /**
         * These listeners are set once per holder, not on every bind. They always act on whichever
         * task was bound most recently.
         */
        init {
            binding.taskMoreIcon.setOnClickListener {
                taskItemOptionsClickListener.invoke(task)
            }
            binding.taskContainerLayout.setOnClickListener {
                showTaskDetailClickListener.invoke(task.eid)
            }
            // Taps on the container toggle the checkbox itself
            binding.completedCheckBoxContainer.setOnClickListener {
                binding.completedCheckBox.performClick()
            }
        }

        /**
         * Reads the task field when it fires, so a recycled holder reports toggles for its current
         * item. bind passes it to setCheckedSilently.
         */
        private val onCompletedCheckedChangeListener =
            CompoundButton.OnCheckedChangeListener { _, isChecked ->
                updateTaskStatus(task, isChecked)
            }

        fun bind(task: TaskUiModel.TaskItemUiModel) {
            this.task = task
            binding.titleTextView.text = task.title
            binding.titleTextView.isEnabled = task.isAllowedToChangeStatus
            binding.completedCheckBox.isEnabled = task.isAllowedToChangeStatus
            binding.completedCheckBox.setCheckedSilently(
                task.isCompleted,
                onCompletedCheckedChangeListener
            )
            binding.completedCheckBox.setDrawableColorFilter(toolbarBgColor)

            // Redesigned layout: hides the legacy labels and attachment icon and shows the avatar,
            // the new icons and the due date.
            if (taskRedesignEnabled) {
                binding.assignmentTextView.isVisible = false
                binding.completedByTextView.isVisible = false
                binding.attachmentsImageView.isVisible = false
                binding.assigneeAvatar.setVisible(true)
                GlideApp.with(itemView).load(task.assigneeAvatarUrl)
                    .placeholder(R.drawable.icons_user_avatar_placeholder).circleCrop()
                    .into(binding.assigneeAvatar.target)

                binding.attachmentsImageViewNew.isVisible = task.hasAttachments
                binding.sharedTaskIcon.isVisible = task.showSharedIcon
                binding.splitTaskIcon.isVisible = task.showSplitIcon

                // Only the date is shown, not the time. For example, a due date of the 3rd at
                // 14:00 shows just that day, in the device's locale format.
                if (task.dueDate != null) {
                    binding.dueDateTextView.isVisible = true
                    binding.dueDateTextView.text = DateUtils.formatDateTime(
                        itemView.context, task.dueDate.toInstant().toEpochMilli(),
                        DateUtils.FORMAT_SHOW_DATE
                    )
                } else {
                    // The text is cleared as well as hidden, so a recycled row cannot keep the
                    // previous task's date.
                    binding.dueDateTextView.isGone = true
                    binding.dueDateTextView.text = null
                }

                binding.taskMoreIcon.isVisible = task.showMoreIcon
            } else {
                // Legacy layout: each label is shown only when it is non-null and non-empty. Views
                // that belong only to the redesign are hidden below.
                binding.assignmentTextView.apply {
                    text = task.assignmentLabel
                    isVisible = !task.assignmentLabel.isNullOrEmpty()
                }
                binding.completedByTextView.apply {
                    text = task.completedByLabel
                    isVisible = !task.completedByLabel.isNullOrEmpty()
                }
                binding.attachmentsImageView.isVisible = task.hasAttachments
                binding.attachmentsImageViewNew.isVisible = false
                binding.assigneeAvatar.setVisible(false)
                binding.dueDateTextView.isVisible = false
                binding.sharedTaskIcon.setVisible(false)
                binding.splitTaskIcon.setVisible(false)
                binding.taskMoreIcon.isVisible = false
            }
        }

        private fun updateTaskStatus(
            model: TaskUiModel.TaskItemUiModel,
            isChecked: Boolean
        ) {
            // Reapplies the same tint that bind sets, then reports the new state with the task's
            // eid.
            binding.completedCheckBox.setDrawableColorFilter(toolbarBgColor)
            updateTaskStatusClickListener.invoke(model.eid, isChecked)
        }
    }
}
