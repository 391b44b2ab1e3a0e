/*
 * Feeds paged AlbumItem data into AlbumViewHolder rows and passes the same selection listener to
 * every bind. DIFF_CALLBACK lets the paging library match rows by album id and redraw a row only
 * when its item no longer equals the previous version.
 */
package com.evsatro.evsatro.ui.photos.albums.select

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem

class AlbumsAdapter(
    private val selectAlbumListener: ((AlbumItem) -> Unit)
) : PagingDataAdapter<AlbumItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        AlbumViewHolder(
            LayoutInflater.from(parent.context).inflate(
                AlbumViewHolder.LAYOUT,
                parent,
                false
            )
        )

    /**
     * The cast holds because onCreateViewHolder only creates AlbumViewHolder; getItem can return
     * null for a placeholder, and bind handles that case.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as AlbumViewHolder).bind(getItem(position), selectAlbumListener)
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<AlbumItem>() {
            override fun areItemsTheSame(oldAlbumItem: AlbumItem, newAlbumItem: AlbumItem): Boolean =
                oldAlbumItem.id == newAlbumItem.id

            // Relies on AlbumItem's equals, so the row is rebound for any change that equals
            // detects.
            override fun areContentsTheSame(
                oldAlbumItem: AlbumItem,
                newAlbumItem: AlbumItem
            ): Boolean = oldAlbumItem == newAlbumItem

        }
    }
}
