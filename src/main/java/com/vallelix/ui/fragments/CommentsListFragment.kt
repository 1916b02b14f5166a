/*
 * Shows a parent message's comments in a RecyclerView built in code. newInstance stores the three
 * arguments before the fragment is attached. onCreate injects the factory and gets the view model.
 * onViewCreated starts observing, subscribing and loading. Each state the view model sends is
 * diffed into the adapter, and its error is passed to ErrorHandler.
 */
package com.vallelix.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.CommentDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.util.argument
import com.vallelix.viewmodel.comments.CommentsListState
import com.vallelix.viewmodel.comments.CommentsListViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/** The comments of one parent message, embedded by a detail screen that scrolls them with its content. */
class CommentsListFragment : Fragment(), Observer<CommentsListState> {
    /**
     * Filled by injection in onCreate, which must happen before the view model lookup that uses
     * it.
     */
    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory

    private var networkEid: String by argument()
    private var parentEid: String by argument()
    private var horizontalMarginPx: Int by argument()

    private lateinit var viewModel: CommentsListViewModel
    /**
     * Created once per fragment instance rather than per view, so its items outlive a rebuilt
     * view.
     */
    private val adapter = DelegatableAdapter().apply { addDelegate(CommentDelegate()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
        viewModel = ViewModelProvider(this, viewModelsFactory).get(CommentsListViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            // The host scrolls the list with its own content.
            isNestedScrollingEnabled = false
            setPadding(horizontalMarginPx, 0, horizontalMarginPx, 0)
            adapter = this@CommentsListFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view's lifecycle, so states stop arriving once the view is destroyed.
        viewModel.observeUiState(viewLifecycleOwner, this)
        // Runs on every view creation, so coming back to this fragment loads the comments again.
        viewModel.subscribe(parentEid)
        viewModel.loadData(networkEid, parentEid)
    }

    override fun onChanged(state: CommentsListState) {
        // The diff compares the adapter's current items with the new list by equality, so an
        // edited comment is removed and inserted rather than updated in place.
        adapter.setItemsWithDiffs(state.comments, CommonDiffUtilCallback(adapter.items, state.comments))
        state.error.get(state)?.let { ErrorHandler.handleError(requireActivity(), it) }
    }

    /** Fetches the newest comments again. */
    fun onRefresh() = viewModel.loadData(networkEid, parentEid)

    companion object {
        fun newInstance(networkEid: String, parentEid: String, horizontalMarginPx: Int) =
            CommentsListFragment().apply {
                this.networkEid = networkEid
                this.parentEid = parentEid
                this.horizontalMarginPx = horizontalMarginPx
            }
    }
}
