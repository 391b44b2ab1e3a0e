/*
 * Lets DiffUtil compare two snapshots of file items. An item keeps its identity across the lists
 * when its createdAt matches, and it is rebound only when the whole item is no longer equal.
 */
package com.evsatro.evsatro.ui.files.utils

import androidx.recyclerview.widget.DiffUtil
import com.evsatro.cloudikefiles.core.dto.FileItem

class FileItemDiffCallback(
    private val oldList: List<FileItem>,
    private val newList: List<FileItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        // Two different items with the same createdAt are treated as the same row.
        return oldItem.createdAt == newItem.createdAt
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        return oldItem == newItem
    }
}
