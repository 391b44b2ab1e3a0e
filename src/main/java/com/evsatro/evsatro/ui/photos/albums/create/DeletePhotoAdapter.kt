/*
 * Shows a list of PhotoItem thumbnails in a RecyclerView and draws each item's upload state over
 * its cell. The adapter owns the items list, which callers can edit but not replace, and a mode
 * value; changing mode rebinds every row. Each bind passes the item, the click callback and the
 * current mode to PhotoViewHolder. The holder loads the cover through PhotosHelper, shows a video
 * badge, and chooses which overlay, progress and status views are visible from the upload status.
 */
package com.evsatro.evsatro.ui.photos.albums.create

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.google.android.material.imageview.ShapeableImageView
import com.vestel.cloud.R

class DeletePhotoAdapter(
    private val onItemClick: (PhotoItem) -> Unit = {}
) : RecyclerView.Adapter<DeletePhotoAdapter.PhotoViewHolder>() {

    // The setter is private, so the list object stays the same while its contents can be edited
    // from outside; this class sends no notify call for such edits.
    var items: MutableList<PhotoItem> = mutableListOf()
        private set

    // Any assignment, even of the same value, calls notifyDataSetChanged so every visible row
    // rebinds with the new mode; mode is only read for rows whose upload status is neither
    // UPLOADING nor DONE.
    var mode = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.delete_photo_item, parent, false)
        return PhotoViewHolder(v)
    }

    // The adapter-wide mode is handed over on each bind, so the holder keeps no mode of its own.
    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        holder.apply {
            bind(items[position], onItemClick, mode)
        }
    }

    override fun getItemCount(): Int = items.size

    class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The adapter always passes a non-null element here. The null branch clears the cover and
         * hides the status icon, the status text and the video badge; it does not change the
         * overlay or the progress views.
         */
        fun bind(
            item: PhotoItem?,
            onItemClick: (PhotoItem) -> Unit,
            mode: Int
        ) {
            if (item == null) {
                Glide.with(itemView)
                    .load(null as Drawable?)
                    .into(itemView.findViewById<ShapeableImageView>(ViewIds.cover))
                itemView.findViewById<AppCompatImageView>(ViewIds.status_icon).setVisible(false)
                itemView.findViewById<AppCompatTextView>(ViewIds.status_text).setVisible(false)
                itemView.findViewById<AppCompatImageView>(ViewIds.video_icon).setVisible(false)
            } else {
                // loadThumbnail may return null. A non-null request gets null placeholder and
                // error drawables before it starts, so nothing but the loaded image is drawn into
                // the cover.
                PhotosHelper.loadThumbnail(
                    itemView.findViewById<ShapeableImageView>(ViewIds.cover),
                    item
                )?.apply {
                    placeholder(null as Drawable?)
                    error(null as Drawable?)
                    into(itemView.findViewById<ShapeableImageView>(ViewIds.cover))
                } ?: run {
                    // No request could be built: clear the cover
                    Glide.with(itemView)
                        .load(null as Drawable?)
                        .into(itemView.findViewById<ShapeableImageView>(ViewIds.cover))
                }

                // The badge is shown only for VIDEO items, and it is hidden again whenever a
                // recycled holder is bound to a photo.
                itemView.findViewById<AppCompatImageView>(ViewIds.video_icon)
                    .setVisible(item.mediaType == PhotoItem.MediaType.VIDEO)
                // Every branch sets all four of overlay, progress, status icon and status text, so
                // a recycled holder never keeps the visibility of its previous item.
                when (item.uploadStatus) {
                    PhotoItem.UploadStatus.UPLOADING -> {
                        itemView.findViewById<CircularProgressBar>(ViewIds.upload_progress).setVisible(true)
                        itemView.findViewById<View>(ViewIds.upload_overlay).setVisible(true)
                        // While uploading, the bar shows indeterminate progress only; no
                        // percentage is passed to it.
                        itemView.findViewById<CircularProgressBar>(ViewIds.upload_progress)
                            .setIndeterminate(true)
                        itemView.findViewById<AppCompatImageView>(ViewIds.status_icon).setVisible(false)
                        itemView.findViewById<AppCompatTextView>(ViewIds.status_text).setVisible(false)
                    }
                    PhotoItem.UploadStatus.DONE -> {
                        itemView.findViewById<View>(ViewIds.upload_overlay).setVisible(false)
                        itemView.findViewById<CircularProgressBar>(ViewIds.upload_progress).setVisible(false)
                        itemView.findViewById<AppCompatImageView>(ViewIds.status_icon).setVisible(false)
                        itemView.findViewById<AppCompatTextView>(ViewIds.status_text).setVisible(false)
                    }
                    else -> {
                        itemView.findViewById<View>(ViewIds.upload_overlay).setVisible(false)
                        itemView.findViewById<CircularProgressBar>(ViewIds.upload_progress).setVisible(false)
                        // Worked case: mode 4 or higher shows the icon and hides the text, while
                        // mode 3 or lower shows the text and hides the icon, so exactly one of the
                        // two is visible.
                        itemView.findViewById<AppCompatImageView>(ViewIds.status_icon).setVisible(mode > 3)
                        itemView.findViewById<AppCompatTextView>(ViewIds.status_text).setVisible(mode < 4)
                    }
                }
                // The listener is replaced on every non-null bind, so a click always reports the
                // item last bound to this holder.
                itemView.setOnClickListener {
                    dispatchClick(onItemClick, item, it)
                }
            }
        }

        /**
         * The clicked view is received, but only the item reaches the callback.
         */
        private fun dispatchClick(
            onItemClick: (PhotoItem) -> Unit,
            item: PhotoItem,
            view: View
        ) {
            onItemClick.invoke(item)
        }
    }
}
