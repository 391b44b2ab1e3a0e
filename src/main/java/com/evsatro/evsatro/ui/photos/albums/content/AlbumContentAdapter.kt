/*
 * Shows an album's photos as a paged grid. The paging library supplies PhotoItems, and the diff
 * callback matches them by id and compares their contents by equality. Each row is a
 * PhotoViewHolder, bound with the shared interaction controller, cell size and mode. Until setMode
 * is called, gridSize and mode stay at zero.
 */
package com.evsatro.evsatro.ui.photos.albums.content

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.timeline.PhotoViewHolder
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R

class AlbumContentAdapter : PagingDataAdapter<PhotoItem, RecyclerView.ViewHolder>(diffCallback) {
    private var interactionController: ItemInteractionController? = null
    private var gridSize = 0
    private var mode = 0

    fun setInteractionController(interactionController: ItemInteractionController?) {
        this.interactionController = interactionController
    }

    fun setMode(mode: Int) {
        // The cell size comes from the mode through PhotosHelper. Every row is rebound afterwards
        // because each bound holder still carries the old size.
        gridSize = PhotosHelper.computeAlbumItemSize(mode)
        this.mode = mode
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return PhotoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.timeline_photo_item, parent, false))
    }

    /**
     * Every holder made here is a PhotoViewHolder, so the cast holds. getItem can return null for
     * a paging placeholder, and that null is passed on to bind.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        (viewHolder as PhotoViewHolder).bind(getItem(i), i, interactionController, gridSize, mode)
    }

    companion object {
        private val diffCallback: DiffUtil.ItemCallback<PhotoItem> = object : DiffUtil.ItemCallback<PhotoItem>() {
            override fun areItemsTheSame(oldPhotoItem: PhotoItem, newPhotoItem: PhotoItem): Boolean {
                // Identity is the id alone, so an item whose fields change keeps its row and is
                // rebound only when areContentsTheSame returns false.
                return oldPhotoItem.id == newPhotoItem.id
            }

            override fun areContentsTheSame(oldPhotoItem: PhotoItem, newPhotoItem: PhotoItem): Boolean {
                return oldPhotoItem == newPhotoItem
            }
        }
    }
}
