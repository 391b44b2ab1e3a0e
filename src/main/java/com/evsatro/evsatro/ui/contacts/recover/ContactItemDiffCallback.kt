/*
 * Lets DiffUtil compare two snapshots of ContactItem lists: two rows count as the same contact
 * when their ids match, and as unchanged only when the whole items are equal.
 */
package com.evsatro.evsatro.ui.contacts.recover

import androidx.recyclerview.widget.DiffUtil

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem

class ContactItemDiffCallback(
    private val oldList: List<ContactItem>,
    private val newList: List<ContactItem>
): DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
