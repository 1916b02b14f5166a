/*
 * Shows two task lists, my tasks and other tasks, from the TasksViewModel's state. It also offers
 * per-task options: edit and duplicate go to the host activity, and delete is confirmed here
 * first. The list adapters are built only after the task management feature toggle emits, and
 * rebuilt when it changes. Until then, states are only kept in lastState, and they are drawn once
 * the adapters exist. The menu switches between showing and hiding completed tasks.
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
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.controller.adapter.delegates.TaskDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.util.Logger
import com.vallelix.util.NavigationUtils
import com.vallelix.util.plusAssign
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.tasks.TasksState
import com.vallelix.viewmodel.tasks.TasksViewModel
import dagger.android.support.AndroidSupportInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import nl.vallelix.candid.R
import nl.vallelix.vallelix.databinding.FragmentTasksListBinding

/**
 * My tasks and other tasks. The rows take the redesigned layout when the network has task
 * management on; they are shown once the toggles are known.
 */
class TasksListFragment : Fragment(), Observer<TasksState> {

    /**
     * The host activity must implement this; edit and duplicate requests go to it.
     */
    interface TasksListener {
        fun performTaskOperation(operation: TaskOperation)
    }

    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory
    @Inject lateinit var featureToggleRepository: FeatureToggleRepository

    private val binding by ViewBindingDelegate(FragmentTasksListBinding::inflate)
    private lateinit var viewModel: TasksViewModel
    private lateinit var listener: TasksListener
    /**
     * Cleared in onDestroyView and refilled in each onCreateView, so the toggle subscription lives
     * only as long as the view.
     */
    private val disposables = CompositeDisposable()
    private var myTasksAdapter: DelegatableAdapter? = null
    private var otherTasksAdapter: DelegatableAdapter? = null
    /**
     * The latest state, kept so that adapters rebuilt after a toggle change can be filled at once.
     */
    private var lastState: TasksState? = null

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        // The cast throws when the host activity does not implement TasksListener.
        listener = context as TasksListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to this fragment, so the view model and its loadData call outlive a view
        // recreation; the loading happens once per fragment instance.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(TasksViewModel::class.java)
        viewModel.loadData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Fetched each time the list is shown, so it is current after an edit elsewhere.
        viewModel.fetchMyTasksData()
        viewModel.fetchOtherTasksData()
        binding.myTasksRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.otherTasksRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.root.setOnRefreshListener {
            viewModel.refreshMyTasksData()
            viewModel.refreshOtherTasksData()
        }
        // The adapters are built in this subscription, so each list stays empty until the toggles
        // emit.
        disposables += featureToggleRepository.observeCombinedToggles()
            .map { it.taskManagement }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ redesign ->
                myTasksAdapter = createAdapter(binding.myTasksRecyclerView, redesign, isMyTasks = true)
                otherTasksAdapter = createAdapter(binding.otherTasksRecyclerView, redesign, isMyTasks = false)
                // A new adapter starts empty, so the last known state is drawn into it right away.
                lastState?.let(::showTasks)
            }, { Logger.reportWarning(TAG, throwable = it) })
        viewModel.observeUiState(viewLifecycleOwner, this)
        return binding.root
    }

    override fun onDestroyView() {
        // Both adapters are dropped along with the view, so states that arrive before the next
        // toggle emission are stored but not drawn.
        disposables.clear()
        myTasksAdapter = null
        otherTasksAdapter = null
        super.onDestroyView()
    }

    override fun onChanged(state: TasksState) {
        lastState = state
        // The spinner stays on while either list is refreshing.
        binding.root.isRefreshing = state.myTasksState.isRefreshing || state.otherTasksState.isRefreshing
        showTasks(state)
        // Error and newTasksAvailable are read through get(this), and each is acted on only when
        // it yields a value.
        state.error.get(this)?.let {
            // A refused status change leaves the items as they were, so the rows are bound again to drop the tap.
            myTasksAdapter?.notifyDataSetChanged()
            otherTasksAdapter?.notifyDataSetChanged()
            ErrorHandler.handleError(requireActivity(), it)
        }
        state.newTasksAvailable.get(this)?.let {
            viewModel.fetchMyTasksData()
            viewModel.fetchOtherTasksData()
        }
    }

    private fun showTasks(state: TasksState) {
        // Both adapters are set together in the toggle subscription, so returning early when the
        // first is null skips both lists.
        show(myTasksAdapter ?: return, state.myTasksState, binding.myTasksEmptyView.root)
        show(otherTasksAdapter ?: return, state.otherTasksState, binding.otherTasksEmptyView.root)
    }

    private fun show(adapter: DelegatableAdapter, tasks: TasksState.TasksCollectionState, emptyView: View) {
        adapter.setItemsWithDiffs(tasks.tasks, CommonDiffUtilCallback(adapter.items, tasks.tasks))
        // The empty view appears only once loading is finished, so it does not show during the
        // first load.
        emptyView.setVisible(tasks.isEmpty && !tasks.isLoading)
    }

    /**
     * Each call installs a fresh adapter on the RecyclerView. isMyTasks is captured here so that a
     * delete from this list goes to the matching view model call.
     */
    private fun createAdapter(recyclerView: RecyclerView, redesign: Boolean, isMyTasks: Boolean) =
        DelegatableAdapter().apply {
            addDelegate(
                TaskDelegate(
                    updateTaskStatusClickListener = viewModel::updateTaskStatus,
                    showTaskDetailClickListener = {
                        findNavController().navigate(R.id.taskDetail, bundleOf("taskEid" to it))
                    },
                    taskItemOptionsClickListener = { showTaskOptions(it, isMyTasks) },
                    taskRedesignEnabled = redesign
                )
            )
            addDelegate(FeedbackDelegate())
            recyclerView.adapter = this
        }

    private fun showTaskOptions(task: TaskUiModel.TaskItemUiModel, isMyTasks: Boolean) {
        // The edit permission sets both the edit and the duplicate option, and canBeDeleted sets
        // delete.
        TaskItemOptionsFragment.newInstance(task.hasEditPermission, task.hasEditPermission, task.canBeDeleted).apply {
            setListener {
                when (it) {
                    TaskItemOptionsFragment.Option.EDIT_TASK -> listener.performTaskOperation(TaskOperation.Edit(task.eid))
                    TaskItemOptionsFragment.Option.DUPLICATE_TASK -> listener.performTaskOperation(
                        TaskOperation.Duplicate(task.eid, true, task.taskType.type, "task list")
                    )
                    TaskItemOptionsFragment.Option.DELETE_TASK -> confirmDelete(task.eid, isMyTasks)
                }
            }
        }.show(childFragmentManager, TaskItemOptionsFragment.TAG)
    }

    private fun confirmDelete(taskEid: String, isMyTasks: Boolean) {
        DeleteTaskConfirmationDialogFragment().apply {
            setListener {
                // Runs only when the confirmation's delete button is pressed; cancel does nothing.
                if (isMyTasks) viewModel.deleteMyTask(taskEid) else viewModel.deleteOtherTask(taskEid)
            }
        }.show(childFragmentManager, DeleteTaskConfirmationDialogFragment.TAG)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The label names the opposite of the current mode: while only pending tasks show, the
        // item offers to show completed ones.
        menu.add(Menu.NONE, R.id.toggleCompletedTasks, Menu.NONE,
            if (viewModel.showingOnlyPendingTasks) R.string.TASKS_SHOW_COMPLETED else R.string.TASKS_HIDE_COMPLETED)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.toggleCompletedTasks) return super.onOptionsItemSelected(item)
        if (viewModel.showingOnlyPendingTasks) viewModel.showCompletedTasks() else viewModel.hideCompletedTasks()
        // Makes the menu be built again, so onCreateOptionsMenu picks the label for the new mode.
        requireActivity().invalidateOptionsMenu()
        return true
    }

    /** The feedback row: opens the network's feedback form. */
    private class FeedbackDelegate : AdapterDelegate<TaskUiModel.TaskFeedbackUiModel, RecyclerView.ViewHolder> {
        /**
         * The view type comes from the model class's hash code, so every feedback row shares one
         * view type.
         */
        override fun getViewType() = TaskUiModel.TaskFeedbackUiModel::class.java.hashCode()

        override fun isForViewType(item: Any, position: Int) = item is TaskUiModel.TaskFeedbackUiModel

        override fun onCreateViewHolder(parent: ViewGroup) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setText(R.string.TASKS_FEEDBACK) }) {}

        override fun onBindViewHolder(item: TaskUiModel.TaskFeedbackUiModel, holder: RecyclerView.ViewHolder) {
            // The click listener is set on each bind, so a reused holder opens the url of the item
            // it now shows.
            holder.itemView.setOnClickListener { NavigationUtils.launchExternalUri(it.context, item.feedbackUrl.toString()) }
        }
    }

    private companion object {
        const val TAG = "TasksListFragment"
    }
}
