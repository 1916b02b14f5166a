/*
 * Shows one task in detail and lets the user toggle its completion, open the assignee, group or
 * completer profiles, view attachments, refresh, and edit, duplicate or delete the task, with
 * comments hosted in two child fragments. onViewCreated injects dependencies, builds the
 * attachments list and click handlers, obtains the view model, registers this fragment as the
 * observer of its state, and then asks for the task's data. Each TaskDetailState arrives in
 * onChanged, which fills the views and copies ids and counts into fields that the click handlers
 * read later. onChanged also reacts to the event-style fields read through get(state): deletion,
 * storage permission, snackbar, image viewer, errors and navigation. The options menu item
 * captured in onCreateOptionsMenu is shown or hidden on each state.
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
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.TaskAttachmentDelegate
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.beautify
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.extensions.ViewUtils
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.user.list.UserListActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.models.TaskDetailUiModel
import com.vallelix.ui.navigation.toIntent
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.roundToIntPx
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.tasks.TaskDetailState
import com.vallelix.viewmodel.tasks.TaskDetailViewModel

import dagger.android.support.AndroidSupportInjection

import javax.inject.Inject

import nl.vallelix.candid.R
import nl.vallelix.vallelix.databinding.FragmentTaskDetailBinding

class TaskDetailFragment : Fragment(), Observer<TaskDetailState> {
    /**
     * Navigation arguments; taskEid is the key passed to every view model call and to both comment
     * fragments.
     */
    val args: TaskDetailFragmentArgs by navArgs()

    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory
    @Inject lateinit var analyticsWrapper: AnalyticsWrapper
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    /**
     * Read from shared storage in onViewCreated, then used for profile and group intents, the
     * comment fragments, navigation intents and task deletion.
     */
    private lateinit var networkEid: String

    private lateinit var attachmentsAdapter: DelegatableAdapter

    private val binding by ViewBindingDelegate(FragmentTaskDetailBinding::inflate)
    lateinit var viewModel: TaskDetailViewModel

    private lateinit var bodyRenderer: BodyRenderer

    /**
     * Stays null until onCreateOptionsMenu runs, so the safe calls in onChanged skip the menu
     * update for any state that arrives before the menu exists.
     */
    private var optionsMenuItem: MenuItem? = null
    /**
     * This field and the five below are copied from the latest task in onChanged, so the click
     * listeners, which are set only once, always act on current data.
     */
    private var assignedToUserEid: String? = null
    private var assignedToGroupEid: String? = null
    private var completedByUserEid: String? = null
    private var completedByCount: Int = 0
    private var isShowSplitTask: Boolean = false
    private var notCompletedByCount: Int = 0

    private lateinit var listener: TasksListFragment.TasksListener

    /**
     * Read in onCreateView and used to tint the checkbox drawable both on every render and after
     * each user toggle.
     */
    private var toolbarBgColor: Int = 0

    /**
     * Handles a toggle of the completion checkbox: it re-tints the box, logs a check or uncheck
     * event, and asks the view model to store the new status for this task.
     */
    private var taskStatusChangedListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        ViewUtils.setDrawableColorFilter(buttonView, toolbarBgColor)
        sendAnalyticsEventForTaskCompletion(isChecked)
        viewModel.updateTaskStatus(args.taskEid, isChecked)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Without this, onCreateOptionsMenu is never called and optionsMenuItem stays null.
        setHasOptionsMenu(true)
        toolbarBgColor = NetworkColors.instance.toolbarBgColor
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity has to implement TasksListener, otherwise this cast throws; the
        // listener carries out the edit and duplicate operations.
        listener = context as TasksListFragment.TasksListener
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before anything touches injected fields: analytics on the next line, shared
        // storage below, and the factory in initViewModel.
        AndroidSupportInjection.inject(this)
        sendAnalyticsEventForTaskDetailView()

        // One adapter per view, so a recreated view neither keeps the old one nor repeats its delegate
        attachmentsAdapter = DelegatableAdapter()
        // File taps go to the view model, and its response comes back through onChanged.
        attachmentsAdapter.addDelegate(TaskAttachmentDelegate { viewModel.onFileClicked(it) })
        binding.attachmentsRecyclerView.layoutManager = LinearLayoutManager(activity)
        binding.attachmentsRecyclerView.itemAnimator = DefaultItemAnimator()
        binding.attachmentsRecyclerView.adapter = attachmentsAdapter
        // Turned off so the attachment list scrolls together with the surrounding detail content.
        binding.attachmentsRecyclerView.isNestedScrollingEnabled = false

        // With no stored network id, setup stops here: no click handlers, no view model, no data
        // load and no comment fragments.
        networkEid = sharedStorageUtils.networkEid ?: return

        binding.assigneeClickContainer.setOnClickListener {
            // A user assignee wins over a group assignee; if both are null, a tap does nothing.
            when {
                assignedToUserEid != null -> requireActivity().startActivity(
                    UserActivity.getStartIntent(requireActivity(), networkEid, assignedToUserEid!!),
                )
                assignedToGroupEid != null -> requireActivity().startActivity(
                    GroupActivity.getStartIntent(requireActivity(), networkEid, assignedToGroupEid!!),
                )
            }
        }

        binding.assigneesClickContainer.setOnClickListener {
            // The assignee list opens only for split tasks and receives the completed and
            // not-completed counts from the last rendered state.
            if (isShowSplitTask) {
                requireActivity().startActivity(
                    UserListActivity.getTaskAssigneesIntent(
                        requireActivity(),
                        args.taskEid,
                        completedByCount,
                        notCompletedByCount,
                    ),
                )
            }
        }

        binding.completedByClickContainer.setOnClickListener {
            if (completedByUserEid != null) {
                requireActivity().startActivity(
                    UserActivity.getStartIntent(requireActivity(), networkEid, completedByUserEid!!),
                )
            }
        }

        // Renders the task body into the message view; link taps are passed to the view model
        // rather than opened here.
        bodyRenderer =
            BodyRenderer(
                binding.messageBodyView.messageBodyText,
                null,
                onLinkClick = { url ->
                    viewModel.handleUrlClick(url)
                },
            )

        // The view model must exist before observing; tying the observer to viewLifecycleOwner
        // stops updates once the view is destroyed.
        initViewModel()
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.loadData(args.taskEid)
        viewModel.fetchData(args.taskEid)

        // Reuses the comments fragment that the child manager restored, if there is one, so the
        // refresh listener below refers to the instance actually on screen.
        val commentsListFragment =
            (childFragmentManager.findFragmentById(R.id.commentListFrameLayout) as CommentsListFragment?) ?: CommentsListFragment.newInstance(
                networkEid,
                args.taskEid,
                resources.getDimension(R.dimen.margin_content_detail_screen_horizontal_big_avatar).roundToIntPx(),
            )

        binding.pullToRefreshLayout.setOnRefreshListener {
            // A pull refreshes both the task data and the comment list.
            viewModel.refreshData(args.taskEid)
            commentsListFragment.onRefresh()
        }

        // Child fragments are only added on first creation, not when restored
        if (savedInstanceState == null && childFragmentManager.fragments.isEmpty()) {
            val composeCommentFragment = ComposeCommentFragment.newCommentInstance(networkEid, args.taskEid, shouldFocus = false)

            // commitNow adds both fragments synchronously, before onViewCreated returns.
            childFragmentManager.beginTransaction()
                .add(R.id.commentListFrameLayout, commentsListFragment)
                .add(R.id.composeCommentContainer, composeCommentFragment)
                .commitNow()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_task_details, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        optionsMenuItem = menu.findItem(R.id.action_options)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * A null state, or a state with no task, hides the content container instead of rendering.
     */
    override fun onChanged(uiState: TaskDetailState?) {
        uiState
            ?.also { state ->
                state.task
                    ?.also { task ->
                        showContentView()

                        binding.taskStatusCheckBox.isEnabled = task.isAllowedToChangeStatus
                        // The model's completion value is applied through setCheckedSilently
                        // together with taskStatusChangedListener.
                        ViewUtils.setCheckedSilently(binding.taskStatusCheckBox, task.isCompleted, taskStatusChangedListener)
                        ViewUtils.setDrawableColorFilter(binding.taskStatusCheckBox, toolbarBgColor)
                        binding.taskStatusCheckBox.text = task.title
                        binding.authorTextView.text = task.authorName
                        binding.dateCreatedTextView.text = task.dateCreated
                        bodyRenderer.render(task)
                        // Diffs the adapter's current items against the new attachments, so only
                        // changed rows are updated.
                        attachmentsAdapter.setItemsWithDiffs(
                            task.attachments,
                            CommonDiffUtilCallback(attachmentsAdapter.items, task.attachments),
                        )
                        ViewUtils.setVisible(binding.assigneeChevronImageView, task.isShowSplitTask)
                        loadAvatar(binding.assigneeImageView, task.assignedToAvatarUrl)
                        binding.assigneeNameTextView.text = task.assignedToLabel
                        // The multiple-completers label and the single-completer views are each
                        // shown only when their label is non-null.
                        ViewUtils.setVisible(binding.assigneesCompletedByTextView, task.completedByMultipleLabel != null)
                        binding.assigneesCompletedByTextView.text = task.completedByMultipleLabel
                        val isCompletedByVisible = task.completedByLabel != null
                        ViewUtils.setVisible(binding.completedByImageView, isCompletedByVisible)
                        ViewUtils.setVisible(binding.completedByNameTextView, isCompletedByVisible)
                        ViewUtils.setVisible(binding.completedByLabelTextView, isCompletedByVisible)
                        loadAvatar(binding.completedByImageView, task.completedByAvatarUrl)
                        binding.completedByNameTextView.text = task.completedByLabel
                        ViewUtils.setVisible(binding.assigneesClickContainer, task.isShowSplitTask)
                        // These values feed the click listeners set up in onViewCreated.
                        isShowSplitTask = task.isShowSplitTask
                        assignedToUserEid = task.assignedToUserEid
                        assignedToGroupEid = task.assignedToGroupEid
                        completedByUserEid = task.completedByEid
                        completedByCount = task.completedByCount
                        notCompletedByCount = task.notCompletedByCount
                        val hasDueDate = task.dueDate != null
                        ViewUtils.setVisible(binding.dueDateLabelTextView, hasDueDate)
                        ViewUtils.setVisible(binding.dueDateTextView, hasDueDate)
                        // A null due date leaves the text null, and the three due date views are
                        // hidden.
                        binding.dueDateTextView.text = task.dueDate?.toInstant()?.beautify(requireContext(), true)
                        ViewUtils.setVisible(binding.dueDateImageView, hasDueDate)
                        // The menu is visible when at least one of delete, duplicate or edit is
                        // allowed.
                        optionsMenuItem?.isVisible = task.canDeleteTask || task.canDuplicateTask || task.canEditTask
                        // Replaced on every state so that the options sheet always gets the newest
                        // task model.
                        optionsMenuItem?.setOnMenuItemClickListener {
                            showTaskOptions(task)
                            true
                        }
                    } ?: run {
                    showEmptyView()
                }

                // After a deletion, the screen pops back and return@also skips all remaining
                // handling for this state, including snackbars, errors and the loading indicator.
                if (state.taskDeleted.get(state) != null) {
                    findNavController().popBackStack()
                    return@also
                }

                if (state.requestStoragePermission.get(state) != null) {
                    PermissionUtil.ensureStoragePermission(requireActivity())
                }
                state.showSnackbar.get(state)?.let {
                    // DOWNLOAD_STARTED is the only snackbar type handled, and it shows a short
                    // snackbar.
                    when (it) {
                        TaskDetailState.SnackbarType.DOWNLOAD_STARTED -> {
                            requireActivity().makeSnackbar(getString(R.string.DOWNLOAD_STARTED), Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
                // This lambda parameter hides the fragment's args property within the block.
                state.openImagesScreen.get(state)?.let { args ->
                    startActivity(
                        FullscreenImageActivity.getStartIntent(
                            requireContext(),
                            args.selectedPosition,
                            args.imageUrls,
                            args.imageNames,
                        ),
                    )
                }
                state.error.get(state)?.let {
                    ErrorHandler.handleError(requireActivity(), it)
                }

                // The pull-to-refresh spinner and the progress bar both mirror the state's flags
                // on every update.
                binding.pullToRefreshLayout.isRefreshing = state.isRefreshing

                if (state.isLoading) {
                    binding.progressBar.show()
                } else {
                    binding.progressBar.hide()
                }

                state.navigateTo.get(state)?.let {
                    // When toIntent returns null, nothing is started.
                    it.toIntent(requireContext(), networkEid)?.let {
                        requireContext().startActivityOrInform(it)
                    }
                }
            } ?: run {
            showEmptyView()
        }
    }

    /**
     * Opens the options sheet with the three permission flags and sends the chosen option to the
     * matching action.
     */
    private fun showTaskOptions(taskDetailUiModel: TaskDetailUiModel) {
        TaskItemOptionsFragment
            .newInstance(
                taskDetailUiModel.canEditTask,
                taskDetailUiModel.canDuplicateTask,
                taskDetailUiModel.canDeleteTask,
            ).apply {
                setListener {
                    when (it) {
                        TaskItemOptionsFragment.Option.DELETE_TASK -> showRemoveTaskConfirmationDialog(taskDetailUiModel)
                        TaskItemOptionsFragment.Option.EDIT_TASK ->
                            this@TaskDetailFragment.listener.performTaskOperation(TaskOperation.Edit(taskDetailUiModel.eid))
                        TaskItemOptionsFragment.Option.DUPLICATE_TASK ->
                            this@TaskDetailFragment.listener.performTaskOperation(
                                TaskOperation.Duplicate(
                                    taskDetailUiModel.eid,
                                    true,
                                    taskDetailUiModel.taskType.type,
                                    "task details",
                                ),
                            )
                        else -> {}
                    }
                }
            }.show(childFragmentManager, TaskItemOptionsFragment.TAG)
    }

    /**
     * Deletion happens only after confirmation; when the view model later reports taskDeleted,
     * onChanged pops the back stack.
     */
    private fun showRemoveTaskConfirmationDialog(taskDetailUiModel: TaskDetailUiModel) {
        DeleteTaskConfirmationDialogFragment()
            .apply {
                setListener {
                    viewModel.deleteTask(networkEid, taskDetailUiModel.eid)
                }
            }.show(childFragmentManager, DeleteTaskConfirmationDialogFragment.TAG)
    }

    private fun initViewModel() {
        // Scoped to this fragment, so the same instance outlives configuration changes and view
        // recreation.
        viewModel =
            ViewModelProvider(this, viewModelsFactory).get(TaskDetailViewModel::class.java)
    }

    /**
     * Hides the whole content container; the progress bar and refresh state are handled separately
     * in onChanged.
     */
    private fun showEmptyView() {
        ViewUtils.setVisible(binding.containerLayout, false)
    }

    private fun showContentView() {
        ViewUtils.setVisible(binding.containerLayout, true)
    }

    private fun loadAvatar(
        view: ImageView,
        url: String?,
    ) {
        // Loads the avatar URL into the view as a circle; a completer avatar is loaded even while
        // its views are hidden.
        GlideApp
            .with(view)
            .load(url)
            .circleCrop()
            .into(view)
    }

    private fun sendAnalyticsEventForTaskCompletion(isCompleted: Boolean) {
        // The event name depends on the new checked state: checked logs a check event, unchecked
        // logs an uncheck event.
        val event =
            if (isCompleted) {
                Event.SimpleEvent("[TM] Check a task")
            } else {
                Event.SimpleEvent("[TM] Uncheck a task")
            }

        analyticsWrapper.logEvent(event)
    }

    /**
     * Called from onViewCreated, so it is logged each time the view is created, including after
     * recreation.
     */
    private fun sendAnalyticsEventForTaskDetailView() {
        val event = Event.SimpleEvent("[TM] Detail view")
        analyticsWrapper.logEvent(event)
    }
}
