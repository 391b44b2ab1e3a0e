/*
 * Shows one row per storage usage category in a RecyclerView. The fragment assigns a whole list to
 * items, and the setter stores it and redraws the rows. Each bound row shows the category name, a
 * pluralized item count and the formatted size taken from StorageUsageItem.
 */
package com.evsatro.evsatro.ui.more.statistic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.getQuantityString
import com.vestel.cloud.R
import android.widget.TextView

class StatisticAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: MutableList<StorageUsageItem> = mutableListOf()
        set(value) {
            field = value
            // Without this call the RecyclerView would keep showing the previous list's rows,
            // because it is never told that the data changed.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val v = layoutInflater.inflate(R.layout.item_storage_type, parent, false)
        return StorageTypeViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as StorageTypeViewHolder).bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    private class StorageTypeViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: StorageUsageItem) = with(itemView) {
            findViewById<TextView>(R.id.etName).text = item.name
            findViewById<TextView>(R.id.etCount).text = getQuantityString(R.plurals.l_common_itemsCount, item.count)
            findViewById<TextView>(R.id.etSize).text = item.sizeText
        }
    }
}
