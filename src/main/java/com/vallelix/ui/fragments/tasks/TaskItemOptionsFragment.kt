/*
 * Shows a dialog listing the task options allowed by three flags. The flags are set through
 * newInstance before the dialog is shown. A tap passes the chosen option to the listener, which
 * starts as a no-op.
 */
package com.vallelix.ui.fragments.tasks

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.vallelix.util.argument
import nl.vallelix.candid.R

/**
 * Lists the options a task permits; a tap hands the option to the listener. The listener is not
 * kept across recreation, so a recreated dialog's taps do nothing.
 */
class TaskItemOptionsFragment : DialogFragment() {
    enum class Option(@StringRes val label: Int) {
        DELETE_TASK(R.string.TASK_OPTION_DELETE),
        EDIT_TASK(R.string.TASK_OPTION_EDIT),
        DUPLICATE_TASK(R.string.TASK_OPTION_DUPLICATE)
    }

    private var canEdit: Boolean by argument()
    private var canDuplicate: Boolean by argument()
    private var canDelete: Boolean by argument()
    private var listener: (Option) -> Unit = {}

    fun setListener(listener: (Option) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The list is always in the order edit, duplicate, delete, whatever the enum order. With
        // canEdit false, it holds [DUPLICATE_TASK, DELETE_TASK], so which = 1 maps to DELETE_TASK.
        val options = listOfNotNull(
            Option.EDIT_TASK.takeIf { canEdit },
            Option.DUPLICATE_TASK.takeIf { canDuplicate },
            Option.DELETE_TASK.takeIf { canDelete }
        )
        return AlertDialog.Builder(requireContext())
            .setItems(options.map { getString(it.label) }.toTypedArray()) { _, which -> listener(options[which]) }
            .create()
    }

    companion object {
        const val TAG = "TaskItemOptionsFragment"

        fun newInstance(canEdit: Boolean, canDuplicate: Boolean, canDelete: Boolean) =
            TaskItemOptionsFragment().apply {
                this.canEdit = canEdit
                this.canDuplicate = canDuplicate
                this.canDelete = canDelete
            }
    }
}
