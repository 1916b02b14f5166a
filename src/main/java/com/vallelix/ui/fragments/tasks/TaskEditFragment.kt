/*
 * Edits a stored task's title, description and due date, or, when duplicate is set, creates a new
 * task from the edited fields. onViewCreated loads the task from the local database for the
 * current network and fills the form; if the network or the task is missing it reports an error
 * and pops back. The save menu item reads the form and the working due date. It then either sends
 * a new task message or runs the update use case, and pops back only on success. The attachment
 * lists only show names and go back unchanged.
 */
package com.vallelix.ui.fragments.tasks

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.api.webservice.MessageService
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.extensions.toIsoString
import com.vallelix.module.data.model.api.request.MessageAttachmentRequest
import com.vallelix.module.data.model.api.request.MessageRecipientRequest
import com.vallelix.module.data.model.api.request.NewMessageRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.UpdateTaskUseCase
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argument
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import java.text.DateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.vallelix.candid.R
import nl.vallelix.vallelix.databinding.FragmentTaskCreateBinding

/**
 * Edits a stored task (title, description, due date; attachments are kept), or with duplicate set
 * creates a new task from it. Save is the options menu item; both paths pop back when done.
 */
class TaskEditFragment : Fragment() {

    private val binding by ViewBindingDelegate(FragmentTaskCreateBinding::inflate)
    /**
     * Decides in save whether a copy is created or this task is updated.
     */
    private var taskEid: String by argument()
    private var duplicate: Boolean by argument()

    @Inject lateinit var dbHandler: IDBHandler
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    @Inject lateinit var updateTaskUseCase: UpdateTaskUseCase
    @Inject lateinit var messageService: MessageService

    /**
     * Set only in onViewCreated, together with task; save returns early while task is null, so it
     * never reads this before it is set.
     */
    private lateinit var networkEid: String
    private var task: MessageResponse? = null
    private var dueDate: Date? = null

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a network or a stored task there is nothing to edit.
        val network = sharedStorageUtils.networkEid
        // The database is queried only when a network is known; with no network storedTask stays
        // null and the screen closes below.
        val storedTask = network?.let { dbHandler.getTask(it, taskEid) }
        if (network == null || storedTask == null) {
            ErrorHandler.handleError(requireActivity(), IllegalStateException(getString(R.string.TASK_EDIT_NOT_FOUND)))
            findNavController().popBackStack()
            // Without this return the form would be filled from a null task after the screen has
            // already been popped.
            return
        }
        networkEid = network
        task = storedTask
        // The working due date: the clear button sets it to null, and save reads it, so the stored
        // value changes only when saving.
        dueDate = storedTask.dueDate

        binding.taskTitleEditText.hint = getString(R.string.TASK_EDIT_TITLE_HINT)
        binding.taskTitleEditText.setText(storedTask.title)
        binding.descriptionLabelTextView.setText(R.string.TASK_EDIT_DESCRIPTION)
        binding.descriptionEditText.setText(storedTask.body)
        binding.dueDateTextView.setText(R.string.TASK_EDIT_DUE_DATE)
        binding.dateSelectionClearButton.setOnClickListener {
            dueDate = null
            showDueDate()
        }
        showDueDate()

        // Images and videos in one list, files in the other, by name.
        val (media, files) = storedTask.attachments.orEmpty().partition { it.type == "image" || it.type == "video" }
        binding.imagesRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Rows show the attachment's name, or its eid when the name is null; for attachments typed
        // image, file and video, the image and video go here and the file goes to the other list.
        binding.imagesRecyclerView.adapter = AttachmentNamesAdapter(media.map { it.name ?: it.eid })
        binding.filesRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.filesRecyclerView.adapter = AttachmentNamesAdapter(files.map { it.name ?: it.eid })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_task_edit, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other menu items, such as navigation, are left to the default handling.
        if (item.itemId != R.id.action_save) return super.onOptionsItemSelected(item)
        save()
        return true
    }

    private fun showDueDate() {
        // Copied to a local so every null check below tests the same value.
        val date = dueDate
        binding.dueDateDateTextView.text =
            date?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) } ?: getString(R.string.TASK_EDIT_NO_DUE_DATE)
        // The time line is left empty when there is no due date, and the clear button appears only
        // when there is one to clear.
        binding.dueDateTimeTextView.text = date?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(it) }.orEmpty()
        binding.dateSelectionClearButton.setVisible(date != null)
    }

    private fun save() {
        // Null when onViewCreated found no task and popped back; then nothing is sent.
        val task = task ?: return
        val title = binding.taskTitleEditText.text.toString()
        val description = binding.descriptionEditText.text.toString()
        // The stored attachment eids are sent back as they are, so saving keeps the attachments.
        val attachmentEids = task.attachments.orEmpty().map { it.eid }
        // The instant is read in the device's zone: an instant at 12:00 UTC becomes a local time
        // of 14:00 on a UTC+2 device.
        val time = dueDate?.let { LocalDateTime.ofInstant(it.toInstant(), ZoneId.systemDefault()) }

        // Tied to the view's lifecycle, so leaving the screen cancels a save that is still
        // running.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                if (duplicate) {
                    // The copy keeps the original's first recipient and task type.
                    val request = NewMessageRequest(
                        type = "task", body = description, isDraft = false, embed = emptyList(), mentions = emptyList(),
                        attachments = attachmentEids.map { MessageAttachmentRequest(it) }, images = emptyList(),
                        videos = emptyList(), files = emptyList(),
                        recipient = task.embedded?.recipients?.firstOrNull()?.let { MessageRecipientRequest(it.eid, it.type) },
                        tags = emptyList(), parentEid = null,
                        title = title, dueDate = time?.toIsoString(), taskType = task.taskType
                    )
                    // blockingGet blocks the calling thread until the server answers, so it runs
                    // on the IO dispatcher and not on the main thread.
                    withContext(Dispatchers.IO) { messageService.createMessage(networkEid, request).blockingGet() }
                } else {
                    updateTaskUseCase.execute(networkEid, taskEid, title, attachmentEids, time, description)
                }
                // Reached only after the create or update succeeded; on failure the form stays
                // open with its edits.
                findNavController().popBackStack()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling on leave is not reported to the user as an error.
                throw e
            } catch (t: Throwable) {
                ErrorHandler.handleError(requireActivity(), t)
            }
        }
    }

    /** One line per attachment name. */
    private class AttachmentNamesAdapter(private val names: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The item layout's root view is a TextView, and onBindViewHolder relies on that in its
         * cast.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = names[position]
        }

        override fun getItemCount() = names.size
    }
}
