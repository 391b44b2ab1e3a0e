/*
 * Renders frequency labels as rows and shows a check mark on the selected row, keeping the
 * selection in a companion-object field that the constructor sets. On a click, the holder shows
 * the check, the adapter asks for the previously selected row to be rebound, the caller's callback
 * runs, and only then is the new index stored. Because the field lives in the companion,
 * constructing a new adapter overwrites the value every instance reads.
 */
package com.evsatro.evsatro.ui.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.utils.setVisible
import com.vestel.cloud.R

internal class FrequencyAdapter(
    private val items: List<String>,
    selectedIndex: Int,
    private val onSelected: ((Int) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    /**
     * This still sees the old index, since bind stores the new one only after this lambda returns;
     * rebinding the old row then hides its check.
     */
    private val onItemClick: (Int) -> Unit = { i: Int ->
        notifyItemChanged(Companion.selectedIndex)
        onSelected?.invoke(i)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.sheet_backup_freq_item,
            parent, false
        )
        return FrequencyViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder1 = holder as FrequencyViewHolder
        holder1.bind(items[position], position, onItemClick)
    }

    init {
        Companion.selectedIndex = selectedIndex
    }

    internal class FrequencyViewHolder(private val _itemView: View) :
        RecyclerView.ViewHolder(_itemView) {

        val itemView: View
            get() = this._itemView

        fun bind(item: String, i: Int, onItemClicked: (Int) -> Unit) {
            // -1 means nothing is selected, so no row shows a check.
            itemView.findViewById<AppCompatImageView>(ViewIds.freqItemCheck).setVisible(
                selectedIndex >= 0 && selectedIndex == i
            )
            itemView.findViewById<AppCompatTextView>(ViewIds.freqItemTitle).text = item
            itemView.setOnClickListener {
                itemView.findViewById<AppCompatImageView>(ViewIds.freqItemCheck).setVisible(true)
                onItemClicked(i)
                // Worked case: row 1 selected, tap row 3; row 1 is queued for rebind, row 3 shows
                // its check, the callback runs, then the index becomes 3, so when row 1 rebinds it
                // compares 3 with 1 and hides its check.
                selectedIndex = i
            }
        }
    }

    companion object {
        // Selected position, shared by all adapter instances.
        var selectedIndex = -1
    }
}
