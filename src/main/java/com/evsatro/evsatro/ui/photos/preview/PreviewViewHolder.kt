/*
 * Binds one full-screen preview page. For a photo it shows the zoomable image and the progress bar
 * and starts a high-priority Glide load through PhotosHelper.loadThumbnail; for a video only the
 * PlayerView is made visible. The load listener hides the progress bar once the image arrives and
 * switches to the error state on failure. A null item or a null request from loadThumbnail also
 * leads to the error state. Every bind tags the root with its position.
 */
package com.evsatro.evsatro.ui.photos.preview

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase
import com.bumptech.glide.request.target.Target
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.google.android.exoplayer2.ui.PlayerView
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import android.graphics.drawable.Drawable

class PreviewViewHolder(private val root: View) :
    RecyclerView.ViewHolder(root) {

    fun bind(
        photoItem: PhotoItem?,
        position: Int,
        onViewTapListener: ImageViewTouch.OnImageViewTouchSingleTapListener,
        disListener: () -> Unit,
        flingListener: (rx: Int, ry: Int, velocityY: Float) -> Unit,
    ) {
        // The broken label is hidden first because a recycled holder can still show it from an
        // earlier item.
        if (photoItem != null) {
            root.findViewById<AppCompatTextView>(ViewIds.id.broken).setVisible(false)
            root.findViewById<ProgressBar>(ViewIds.id.preview_progress).setVisible(
                photoItem.mediaType == PhotoItem.MediaType.PHOTO
            )
            root.findViewById<PlayerView>(ViewIds.id.preview_exoplayer_view).setVisible(
                photoItem.mediaType == PhotoItem.MediaType.VIDEO
            )
            // For a media type that is neither PHOTO nor VIDEO, the progress bar, player and image
            // all stay hidden.
            root.findViewById<ImageViewTouch>(ViewIds.id.photo_img).setVisible(photoItem.mediaType == PhotoItem.MediaType.PHOTO)
            if (photoItem.mediaType == PhotoItem.MediaType.PHOTO) {
                root.findViewById<ImageViewTouch>(ViewIds.id.photo_img).setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN)
                root.findViewById<ImageViewTouch>(ViewIds.id.photo_img).setScaleEnabled(true)
                root.findViewById<ImageViewTouch>(ViewIds.id.photo_img)
                    .setSingleTapListener(onViewTapListener)
                root.findViewById<ImageViewTouch>(ViewIds.id.photo_img).setDoubleTapEnabled(true)
                // Clearing the listener keeps one set by an earlier bind from firing when the new
                // image is set.
                root.findViewById<ImageViewTouch>(ViewIds.id.photo_img).setOnDrawableChangedListener(null)
                // loadThumbnail can return null, and then the elvis below shows the error state.
                // Otherwise apply returns the non-null request and the elvis is skipped.
                PhotosHelper.loadThumbnail(
                    root.findViewById<ImageViewTouch>(ViewIds.id.photo_img),
                    photoItem,
                    false
                )?.apply {
                    priority(Priority.HIGH)
                    listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                            logError(TAG, "Preview failed to load, e = ${e?.message}", e)
                            showErrorState()
                            // Returning false lets Glide still pass the failure on to the target
                            // as usual.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean,
                        ): Boolean {
                            root.findViewById<ProgressBar?>(ViewIds.id.preview_progress)
                                ?.setVisible(false)
                            // Returning false lets Glide set the drawable on the ImageViewTouch
                            // itself.
                            return false
                        }
                    })
                    into(
                        root.findViewById<ImageViewTouch>(
                            ViewIds.id.photo_img
                        )
                    )
                } ?: showErrorState()
            }
        } else {
            showErrorState()
            logError(TAG, "photoItem is null, position $position")
        }
        // The tag is set for every item, including null ones, so a page's view can be found by
        // position, e.g. position 3 gives "View3".
        root.tag = "View$position"
    }

    private fun showErrorState() {
        // If the root is not shown, for instance not yet attached when bind runs, the call changes
        // nothing and the progress bar keeps the visibility bind gave it.
        if (root.isShown) {
            root.findViewById<ProgressBar>(ViewIds.id.preview_progress).setVisible(false)
            root.findViewById<AppCompatTextView>(ViewIds.id.broken).setVisible(true)
        }
    }

    companion object {
        private const val TAG = "PreviewVH"
    }
}
