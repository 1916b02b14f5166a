package com.vallelix.controller.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate

/**
 * A list adapter that hands each item to the first added delegate whose isForViewType accepts it;
 * an item no delegate accepts throws.
 */
class DelegatableAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val delegates = mutableListOf<AdapterDelegate<Any, RecyclerView.ViewHolder>>()

    var items: List<Any> = emptyList()
        private set

    /**
     * The cast is unchecked. It relies on each delegate getting only items its isForViewType
     * accepted, and only holders of its own view type.
     */
    @Suppress("UNCHECKED_CAST")
    fun addDelegate(delegate: AdapterDelegate<*, *>) {
        delegates.add(delegate as AdapterDelegate<Any, RecyclerView.ViewHolder>)
    }

    /** [diff] must compare the current items with [items]. */
    fun setItemsWithDiffs(items: List<Any>, diff: DiffUtil.Callback) {
        // Runs on the calling thread against the old items. The copy keeps later edits to the
        // caller's list out of the adapter.
        val result = DiffUtil.calculateDiff(diff)
        this.items = items.toList()
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = delegateFor(position).getViewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        delegates.first { it.getViewType() == viewType }.onCreateViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        delegateFor(position).onBindViewHolder(items[position], holder)

    /**
     * The first match wins, so delegates added earlier take precedence. No match throws
     * NoSuchElementException.
     */
    private fun delegateFor(position: Int) = delegates.first { it.isForViewType(items[position], position) }
}
