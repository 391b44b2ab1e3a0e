/*
 * Tells DiffUtil how two lists of backup books differ: rows count as the same book when their ids
 * match, and they are rebound only when the items are no longer equal.
 */
package com.evsatro.evsatro.ui.contacts.restore

import androidx.recyclerview.widget.DiffUtil
import com.evsatro.cloudikecontacts.core.data.dto.BookItem

class BookDiffCallback(private val oldList: List<BookItem>, private val newList: List<BookItem>) :
    DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Same id means the same row, so a renamed book is updated in place rather than removed
        // and re-added.
        return oldList[oldItemPosition].id == newList[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Relies on BookItem's equals to decide whether the row must be rebound.
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
