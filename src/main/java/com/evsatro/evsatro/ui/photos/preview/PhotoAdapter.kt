/*
 * Feeds a paged list of PhotoItem entries into full-screen preview pages. Each page inflates
 * item_full_screen_photo into a PreviewViewHolder, and binding hands the item and the
 * constructor's three listeners to that holder. DiffUtil matches pages by item id and uses equals
 * to decide whether a matched page must rebind.
 */
package com.evsatro.evsatro.ui.photos.preview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R
import it.sephiroth.android.library.imagezoom.ImageViewTouch

class PhotoAdapter(
    private val viewTapListener: ImageViewTouch.OnImageViewTouchSingleTapListener,
    private val dismissListener: () -> Unit,
    private val flingListener: (rx: Int, ry: Int, velocityY: Float) -> Unit,
) : PagingDataAdapter<PhotoItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PreviewViewHolder) {
            // getItem returns null for a placeholder that has not loaded yet; bind shows the error
            // state in that case.
            holder.bind(getItem(position), position, viewTapListener, dismissListener, flingListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PreviewViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_full_screen_photo, parent, false)
        )
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<PhotoItem>() {
            // Same id means the same page, so a changed item updates in place instead of being
            // removed and inserted again.
            override fun areItemsTheSame(oldPhotoItem: PhotoItem, newPhotoItem: PhotoItem): Boolean = oldPhotoItem.id == newPhotoItem.id
            override fun areContentsTheSame(oldPhotoItem: PhotoItem, newPhotoItem: PhotoItem): Boolean = oldPhotoItem == newPhotoItem
        }
    }
}
