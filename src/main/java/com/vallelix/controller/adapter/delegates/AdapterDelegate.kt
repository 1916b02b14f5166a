package com.vallelix.controller.adapter.delegates

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** One kind of row of a DelegatableAdapter: which items it shows, and how it creates and binds them. */
interface AdapterDelegate<T, VH : RecyclerView.ViewHolder> {
    /** Unique among the delegates of one adapter. */
    fun getViewType(): Int

    /**
     * Asked on every view type lookup and every bind, with the item's adapter position.
     */
    fun isForViewType(item: Any, position: Int): Boolean

    fun onCreateViewHolder(parent: ViewGroup): VH

    fun onBindViewHolder(item: T, holder: VH)
}
