package com.vallelix.ui

import androidx.recyclerview.widget.DiffUtil

/** Compares two item lists by equality, so a changed item shows as removed and inserted. */
class CommonDiffUtilCallback(
    private val oldItems: List<Any>,
    private val newItems: List<Any>
) : DiffUtil.Callback() {
    /**
     * Items are compared by equals, so they need a meaningful equals or else every change becomes
     * a full remove and insert.
     */
    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]

    /**
     * DiffUtil asks this only for pairs areItemsTheSame matched. It is therefore always true here,
     * and no item is rebound in place.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]
}
