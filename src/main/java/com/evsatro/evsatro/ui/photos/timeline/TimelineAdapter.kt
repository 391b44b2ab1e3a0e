/*
 * Paging adapter for the photo timeline, where header rows and photo rows come from one PhotoItem
 * stream. An item whose isUnset() is true is a section header with view type 1, and every other
 * item is a photo cell with view type 2. The adapter also acts as the listener for
 * HeaderItemDecoration: it walks back from any position to the nearest header and binds that
 * header's formatted createdAt date. As the fast scroller's section title provider, it returns the
 * header text bound most recently. A span count change recomputes the thumbnail size and rebinds
 * every row.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.evsatro.evsatro.ui.photos.utils.isUnset
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.view.fastscroll.FastScroller
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R

class TimelineAdapter : PagingDataAdapter<PhotoItem, RecyclerView.ViewHolder>(diffCallback),
    HeaderItemDecoration.StickyHeaderListener, FastScroller.SectionTitleProvider {
    override fun getSectionTitle(position: Int): CharSequence = getHeaderText(position)

    companion object {
        // Items are matched by id, and their contents by PhotoItem equality.
        private val diffCallback = object : DiffUtil.ItemCallback<PhotoItem>() {
            override fun areItemsTheSame(
                oldPhotoItem: PhotoItem,
                newPhotoItem: PhotoItem
            ) = oldPhotoItem.id == newPhotoItem.id

            override fun areContentsTheSame(
                oldPhotoItem: PhotoItem,
                newPhotoItem: PhotoItem
            ) = oldPhotoItem == newPhotoItem
        }
    }

    /**
     * Called with the header's item when a header row or the sticky header is tapped; the item is
     * null for a placeholder position.
     */
    var onItemClickListener: ((PhotoItem?) -> Unit)? = null
    var interactionController: ItemInteractionController? = null
    /**
     * Passed to header holders on each bind.
     */
    var showDates = false

    private var thumbnailSize = 0
    private var spanCount = 0
    private var currentHeaderText = ""

    /**
     * Returns the text set by the latest bindHeader call, whatever the position is.
     */
    fun getHeaderText(position: Int): String {
        return currentHeaderText
    }

    /**
     * Every cell's resize and its not-uploaded marker depend on spanCount, so all rows are
     * rebound.
     */
    fun setSpanCount(spanCount: Int) {
        this.thumbnailSize = PhotosHelper.computeAlbumItemSize(spanCount)
        this.spanCount = spanCount
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = viewGroup.context
        val layoutInflater = LayoutInflater.from(context)
        // The value 1 matches what getItemViewType returns for header positions.
        return if (viewType == 1) {
            val view = layoutInflater.inflate(R.layout.timeline_header, viewGroup, false)
            PhotoHeaderViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.timeline_photo_item, viewGroup, false)
            PhotoViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is PhotoViewHolder ->
                viewHolder.bind(
                    getItem(position),
                    position,
                    interactionController,
                    thumbnailSize,
                    spanCount
                )
            is PhotoHeaderViewHolder -> {
                viewHolder.bind(getItem(position), showDates)
                // The click reads the item at the row's current position.
                viewHolder.itemView.setOnClickListener {
                    // The position is read at click time, so items inserted or removed after
                    // binding don't shift the click onto the wrong item.
                    val currentPosition = viewHolder.bindingAdapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        onItemClickListener?.invoke(getItem(currentPosition))
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) 1 else 2
    }

    /**
     * A null item, such as a placeholder, leaves both the view and currentHeaderText unchanged. A
     * null headerView still updates the text.
     */
    override fun bindHeader(headerView: View?, headerPosition: Int) {
        getItem(headerPosition)?.also {
            currentHeaderText = TimelineDateFormatter.formatTimelineHeader(it.createdAt)
            headerView?.findViewById<TextView>(R.id.timeline_header_text)
                ?.let { textView ->
                    textView.text = currentHeaderText
                }
        }
    }

    /**
     * Scans backward until it finds a header. For example, with headers at 0 and 5, position 8
     * checks 8, 7, 6 and 5, then returns 5. If no header is found, it returns 0, and null
     * placeholders count as non-headers.
     */
    override fun getHeaderPosition(itemPosition: Int): Int {
        var nextPosition = itemPosition
        while (true) {
            if (isHeaderPosition(nextPosition)) {
                return nextPosition
            }
            nextPosition -= 1
            if (nextPosition < 0) {
                return 0
            }
        }
    }

    override fun getHeaderLayoutRes(headerPosition: Int): Int = R.layout.timeline_header

    override fun onHeaderClick(headerPosition: Int): Boolean {
        // Always reports the click as handled, even when no listener is set.
        onItemClickListener?.invoke(getItem(headerPosition))
        return true
    }

    override fun isHeaderPosition(position: Int): Boolean {
        // A placeholder position returns false, so rows not yet loaded render as photo cells.
        return getItem(position)?.let { it.isUnset() } ?: false
    }
}
