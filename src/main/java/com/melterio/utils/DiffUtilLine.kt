package com.melterio.utils

import androidx.recyclerview.widget.DiffUtil
import com.melterio.models.Line

/**
 * Both lists are kept by reference, so they must not change while the diff runs.
 */
class DiffUtilLine(
    private val oldList: List<Line>,
    private val newList: List<Line>
) : DiffUtil.Callback() {

    // return the size of the old list
    override fun getOldListSize(): Int {
        return oldList.size
    }

    // return the size of the new list
    override fun getNewListSize(): Int {
        return newList.size
    }

    //return true if the items are the same or false
    //if they are different
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Items are matched by id alone; a position outside either list throws.
        return oldList[oldItemPosition].id == newList[newItemPosition].id
    }

    //return true if the contents of the items are
    //the same or false if they are different
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
