/*
 * Shows backup books as a list of checkable rows and keeps the checked ones in a map keyed by book
 * id. New lists arrive through setBooks, which diffs them against the current rows with
 * BookDiffCallback before swapping them in. The adapter owns selectedBooks and hands it to every
 * BackupItemHolder.bind call, so all rows read and change the same map. After each tap, a holder
 * runs onSelectionChanged so the owner can read the new selection.
 */
package com.evsatro.evsatro.ui.contacts.restore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.R as ViewIds
import com.evsatro.evsatro.tool.getLocale
import com.evsatro.evsatro.tool.getString
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.vestel.cloud.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class BackupsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows currently displayed; setBooks uses the old value as the diff baseline before replacing
     * it.
     */
    private var books = listOf<BookItem>()

    /**
     * Read in onCreateViewHolder and stored in each holder, so assigning it later does not reach
     * holders that already exist.
     */
    var onSelectionChanged: (() -> Unit)? = null

    /**
     * setBooks never clears this map, so a checked book stays selected across list reloads.
     */
    val selectedBooks = hashMapOf<String, BookItem>()

    fun setBooks(newList: List<BookItem>) {
        val bookDiffCallback = BookDiffCallback(this.books, newList)
        // The diff must be computed before books is reassigned, because the callback compares the
        // previous list with the new one.
        val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(bookDiffCallback)
        this.books = newList
        diffResult.dispatchUpdatesTo(this)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackupItemHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_backup_selectable, parent, false)
        return BackupItemHolder(itemView, onSelectionChanged)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates BackupItemHolder instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BackupItemHolder).bind(books[position], selectedBooks)
    }

    override fun getItemCount(): Int = books.size

    class BackupItemHolder(
        val view: View,
        private val onClick: (() -> Unit)?
    ) : RecyclerView.ViewHolder(view) {
        fun bind(item: BookItem, selectedItems: HashMap<String, BookItem>) {
            itemView.findViewById<AppCompatTextView>(ViewIds.id.title).text = item.name
            // Cleared first because holders are recycled; otherwise a book without updatedAt would
            // show the previous row's description.
            itemView.findViewById<AppCompatTextView>(ViewIds.id.description).text = ""
            item.updatedAt?.let {
                val formatter: DateFormat = SimpleDateFormat(
                    getString(R.string.l_contacts_lastBackupFormat),
                    getLocale()
                )
                // Date(it) treats updatedAt as milliseconds since the epoch.
                val updatedAtString = formatter.format(Date(it))
                itemView.findViewById<AppCompatTextView>(ViewIds.id.description).text =
                    getString(
                        R.string.l_contacts_restoreDetailsFormat,
                        updatedAtString,
                        item.cardsTotal
                    )
            }

            itemView.findViewById<AppCompatCheckBox>(ViewIds.id.checkbox).apply {
                // Checked state comes from the shared map rather than the view, so recycled rows
                // show the correct state.
                this.isChecked = selectedItems.containsKey(item.id)
            }
            itemView.findViewById<LinearLayoutCompat>(ViewIds.id.itemContainer).apply {
                // The listener is replaced on every bind and captures the current item, so it
                // toggles the row's own id; tapping unselected id "a" adds it and checks the box,
                // and tapping again removes it.
                setOnClickListener {
                    val isSelected = if (selectedItems.containsKey(item.id)) {
                        selectedItems.remove(item.id)
                        false
                    } else {
                        selectedItems[item.id] = item
                        true
                    }
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.id.checkbox).apply {
                        this.isChecked = isSelected
                    }
                    // Runs after the map update, so the listener already sees the new selection
                    // size.
                    onClick?.invoke()
                }
            }
        }
    }
}
