/*
 * Paging adapter that inflates album tiles and binds each page item through AlbumViewHolder. It
 * passes along the interaction controller and cover size that were set on it beforehand. A
 * positive widthFraction switches to tiles sized from the parent's width, with the last tile given
 * an end margin; at 0 the layout's own sizing is kept. Items are matched by id and rebound when
 * they are no longer equal.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.vestel.cloud.R

class AlbumsAdapter(
    private val widthFraction: Float = 0f
) : PagingDataAdapter<AlbumItem, RecyclerView.ViewHolder>(AlbumItemDiffCallback()) {

    companion object {
        private fun newInstance(
            parent: ViewGroup, widthFraction: Float
        ): AlbumViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.albums_list_item, parent, false)
            // Width is a share of the parent's current width: for example, 0.4 of a 1000 px parent
            // gives 400 px. The start padding is doubled and the end padding removed.
            if (widthFraction > 0f) {
                v.layoutParams.width = (parent.width * widthFraction).toInt()
                v.setPadding(
                    /* left = */ v.paddingStart * 2,
                    /* top = */ v.paddingTop,
                    /* right = */ 0,
                    /* bottom = */ v.paddingBottom
                )
            }
            return AlbumViewHolder(v)
        }
    }

    private var interactionController: ItemInteractionController? = null

    fun setInteractionController(ctrl: ItemInteractionController?) {
        interactionController = ctrl
    }

    /**
     * Passed to bind as the square thumbnail size; it stays 0 until setImageSize is called.
     */
    private var imageSize: Int = 0

    fun setImageSize(size: Int) {
        imageSize = size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return newInstance(parent, widthFraction)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (widthFraction > 0f) {
            val v = holder.itemView
            val lp = v.layoutParams as RecyclerView.LayoutParams
            // The margin is recomputed on every bind because holders are recycled. Only the last
            // position gets an end margin, equal to its start padding, and every other position
            // gets 0.
            lp.marginEnd = if (position == itemCount - 1) v.paddingStart else 0
        }
        return (holder as AlbumViewHolder).bind(
            getItem(position),
            position,
            interactionController,
            imageSize
        )
    }

    class AlbumItemDiffCallback : DiffUtil.ItemCallback<AlbumItem>() {

        override fun areItemsTheSame(oldItem: AlbumItem, newItem: AlbumItem) = oldItem.id == newItem.id

        /**
         * Uses AlbumItem's equals; when it reports a difference, the tile is rebound.
         */
        override fun areContentsTheSame(oldItem: AlbumItem, newItem: AlbumItem) = oldItem == newItem

    }
}
