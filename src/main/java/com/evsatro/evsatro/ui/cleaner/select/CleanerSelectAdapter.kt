/*
 * Shows one cleaner's results as a checkable list and keeps the user's choices in a list that the
 * caller owns. The fragment passes in both the items and the selection list. Each row reads that
 * list to set its check box. When tapped, a row adds or removes its item directly in that list and
 * then fires onSelectionChanged so the screen can refresh its count. Because rows change the list
 * object they were bound with, replacing selectedItems only takes effect once the rows are
 * rebound.
 */
package com.evsatro.evsatro.ui.cleaner.select

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.evsatro.ui.files.adapter.FileListAdapter
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem
import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import com.vestel.cloud.R
import java.io.File

class CleanerSelectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read once per holder in onCreateViewHolder, so it must be set before the list first creates
     * rows; a later change does not reach holders that already exist.
     */
    var onSelectionChanged: (() -> Unit)? = null

    private var items: List<CleanableItem> = emptyList()

    /**
     * Rows add to and remove from this list object itself, so whoever assigns it sees every tap
     * without being told separately.
     */
    var selectedItems: MutableList<CleanableItem> = mutableListOf()

    fun submitItems(newList: List<CleanableItem>) {
        items = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cleaner_selectable, parent, false)

        return ItemViewHolder(rootView, onClick = onSelectionChanged)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        (holder as ItemViewHolder).bind(item, selectedItems)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ItemViewHolder(val rootView: View, private val onClick: (() -> Unit)?) :
        RecyclerView.ViewHolder(rootView) {
        /**
         * Only CleanerItem rows get their views filled. For those, every view and the click
         * listener are set again, so nothing from the item a recycled row showed before carries
         * over.
         */
        fun bind(item: CleanableItem, selectedItems: MutableList<CleanableItem>) {
            if (item is CleanerItem) {
                val file = File(item.path)
                rootView.findViewById<AppCompatTextView>(R.id.tvItemTitle).text = item.name
                rootView.findViewById<AppCompatTextView>(R.id.tvItemDetails).text =
                    CleanerHelper.describeFile(file)
                // Membership uses the items' equals, the same test the click listener later uses
                // to choose between adding and removing.
                rootView.findViewById<AppCompatCheckBox>(R.id.checkBox).isChecked =
                    selectedItems.contains(item)
                // For "clip.mp4" this gives "mp4"; a name with no dot comes back whole and is used
                // as the lookup key anyway.
                val ext = item.name.substringAfterLast('.')
                val preview = CleanerHelper.getIconForExtension(ext)

                when (preview) {
                    // Image and video files get a real thumbnail. Glide first shows a version at a
                    // tenth of the size and shows the type icon while loading or if loading fails.
                    R.drawable.icon_list_image, R.drawable.icon_list_video -> {
                        Glide.with(rootView)
                            .load(file)
                            .thumbnail(0.1f)
                            .error(preview)
                            .placeholder(preview)
                            .apply(FileListAdapter.glideOptions)
                            .into(rootView.findViewById<AppCompatImageView>(R.id.ivItemIcon) as ImageView)
                    }
                    else -> {
                        rootView.findViewById<AppCompatImageView>(R.id.ivItemIcon)
                            .setImageResource(preview)
                    }
                }
                // Toggles the item in the shared list and the check box together, so the two stay
                // in step without a rebind.
                rootView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener {
                    if (selectedItems.contains(item)) {
                        selectedItems.remove(item)
                        rootView.findViewById<AppCompatCheckBox>(R.id.checkBox).isChecked = false
                    } else {
                        selectedItems.add(item)
                        rootView.findViewById<AppCompatCheckBox>(R.id.checkBox).isChecked = true
                    }
                    this.onClick?.invoke()
                }
            }
        }
    }
}
