package com.vallelix.ui.fragments.tasks

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import nl.vallelix.candid.R

/**
 * Asks before a task is deleted: the positive button calls the listener, the negative one only
 * closes. The listener is not kept across recreation.
 */
class DeleteTaskConfirmationDialogFragment : DialogFragment() {
    /**
     * A no-op by default, so a recreated dialog's Delete only closes it.
     */
    private var listener: () -> Unit = {}

    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.DELETE_TASK_CONFIRMATION_MESSAGE)
            .setPositiveButton(R.string.DELETE_TASK_CONFIRMATION_DELETE) { _, _ -> listener() }
            .setNegativeButton(R.string.DELETE_TASK_CONFIRMATION_CANCEL, null)
            .create()

    companion object {
        const val TAG = "DeleteTaskConfirmationDialogFragment"
    }
}
