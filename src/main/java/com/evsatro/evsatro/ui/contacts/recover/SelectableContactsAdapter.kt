/*
 * Shows contacts as checkable rows and tracks which ones the user picked, in one map keyed by
 * contact id. The adapter hands that same map to every holder on bind, so a tap on a row edits the
 * adapter's own state. submitList, selectAll and clearSelection change the map and then rebind all
 * rows. A row tap updates only its own checkbox and tells the listener whether every listed
 * contact is now selected.
 */
package com.evsatro.evsatro.ui.contacts.recover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.contacts.utils.primaryValue
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.vestel.cloud.R

/**
 * Keeps the selection in a map keyed by cardHash, so it survives submitList and position changes,
 * and contacts sharing a hash count once.
 * Contacts no longer in a submitted list lose their selection.
 */
class SelectableContactsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = emptyList<ContactItem>()
    /**
     * Live map returned by getSelectedItems and shared with every holder; a contact with a null id
     * cannot be added, since the !! in toggleSelection and selectAll throws.
     */
    private val selectedItems = HashMap<String, ContactItem>()
    /**
     * Read only when a holder is created, so holders made before setSelectionListener keep the
     * earlier listener; set it before the list is first laid out.
     */
    private var selectionListener: ((Boolean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContactViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_contact_selectable, parent, false),
            selectionListener
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ContactViewHolder).bind(items, position, selectedItems)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun getSelectedItems() = selectedItems

    fun setSelectionListener(listener: ((Boolean) -> Unit)?) {
        selectionListener = listener
    }

    class ContactViewHolder(val view: View, private val selectionListener: ((Boolean) -> Unit)?) :
        RecyclerView.ViewHolder(view) {

        fun bind(items: List<ContactItem>, position: Int, selectedItems: HashMap<String, ContactItem>) {
            val contact = items[position]

            // Falls back to the first phone number when the contact has no display value
            view.findViewById<FontTextView>(ViewIds.contactTitle).text =
                contact.primaryValue() ?: contact.phones?.firstOrNull()?.toString().orEmpty()
            // The check state comes from the map on every bind, so a recycled row never keeps the
            // previous contact's check.
            view.findViewById<AppCompatCheckBox>(ViewIds.contactCheckBox).isChecked = selectedItems.containsKey(contact.id)
            view.findViewById<LinearLayoutCompat>(ViewIds.contactRow).setOnClickListener {
                toggleSelection(selectedItems, contact, items, it)
            }
        }

        private fun toggleSelection(
            selectedItems: HashMap<String, ContactItem>,
            contact: ContactItem,
            items: List<ContactItem>,
            view: View
        ) {
            val checkBox = this.view.findViewById<AppCompatCheckBox>(ViewIds.contactCheckBox)

            val check = if (selectedItems.containsKey(contact.id)) {
                selectedItems.remove(contact.id)

                false
            } else {
                selectedItems[contact.id!!] = contact

                true
            }

            // The checkbox is set directly instead of notifying the adapter, so no rebind happens
            // on a tap.
            checkBox.isChecked = check

            // Sends true only when the map holds as many entries as the list has rows: with 5 rows
            // and 4 selected, tapping the fifth sends true, and tapping any checked row then sends
            // false.
            selectionListener?.invoke(selectedItems.size == items.size)
        }
    }

    fun submitList(newList: List<ContactItem>) {
        val oldItems = items
        val result = DiffUtil.calculateDiff(ContactItemDiffCallback(oldItems, newList))
        items = newList
        // Drops selections whose id is absent from the new list before any row is rebound.
        selectedItems.keys.retainAll(newList.map { it.id }.toSet())

        result.dispatchUpdatesTo(this)

        // A full rebind after the diff dispatch, so every checkbox reflects the pruned map.
        notifyDataSetChanged()
    }

    /**
     * Neither selectAll nor clearSelection calls the selection listener; only row taps do.
     */
    fun selectAll() {
        items.forEach {
            selectedItems.put(it.id!!, it)
        }

        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedItems.clear()

        notifyDataSetChanged()
    }
}
