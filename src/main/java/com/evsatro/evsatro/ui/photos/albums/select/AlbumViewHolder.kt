/*
 * Binds one AlbumItem to a selection row: a cover thumbnail with rounded corners, a title, a
 * pluralised photo count, and a click that hands the album to a listener supplied by the caller. A
 * null item, which a paging adapter passes for a placeholder, clears the cover and blanks both
 * texts. The corner radius is read from app resources once, when the companion is first used.
 */
package com.evsatro.evsatro.ui.photos.albums.select

import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.vestel.cloud.R

class AlbumViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
        const val LAYOUT = R.layout.albums_select_item
        /**
         * Read from appContext on first access to the companion and kept for the life of the
         * process.
         */
        private val cornerRadius = appContext.resources
            .getDimensionPixelSize(R.dimen.albums_selector_item_corner_radius)
    }

    fun bind(item: AlbumItem?, selectAlbumListener: ((AlbumItem) -> Unit)?) {
        if (item == null) {
            Glide.with(itemView)
                .load(null as Drawable?)
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.album_cover))
            // Both texts are blanked so a recycled placeholder row shows nothing from its previous
            // album.
            itemView.findViewById<AppCompatTextView>(ViewIds.album_title).text = ""
            itemView.findViewById<AppCompatTextView>(ViewIds.album_photos_count).text = ""
        } else {
            PhotosHelper.loadThumbnail(
                itemView.findViewById<AppCompatImageView>(ViewIds.album_cover),
                item.cover
            )?.apply {
                // CenterCrop runs before RoundedCorners, so the corners are rounded on the cropped
                // image rather than on the source.
                transform(CenterCrop(), RoundedCorners(cornerRadius))
                into(itemView.findViewById<AppCompatImageView>(ViewIds.album_cover))
            } ?: run {
                // No request could be built: clear the cover
                Glide.with(itemView)
                    .load(null as Drawable?)
                    .into(itemView.findViewById<AppCompatImageView>(ViewIds.album_cover))
            }

            // Worked case: a null description and an empty description both fall back to the
            // untitled-album string; any other description is shown as it is.
            itemView.findViewById<AppCompatTextView>(ViewIds.album_title).text =
                item.description?.ifEmpty { null } ?: getString(R.string.l_common_untitledAlbum)
            itemView.findViewById<AppCompatTextView>(ViewIds.album_photos_count).text =
                getQuantityString(R.plurals.a_common_photosCount, item.photoCount)
            // The listener may be null, and then a click does nothing.
            itemView.setOnClickListener { dispatchClick(selectAlbumListener, item, it) }
        }
    }

    private fun dispatchClick(selectAlbumListener: ((AlbumItem) -> Unit)?, item: AlbumItem, v: View) {
        selectAlbumListener?.invoke(item)
    }
}
