/*
 * Binds one file item into a full-screen page. The item's type decides which of the video player,
 * the zoomable image and the progress bar is shown, and images are loaded with Glide into the zoom
 * view. A single tap on an image is passed to the dismiss listener. A request listener hides the
 * spinner once the picture arrives, or shows the error label if loading fails. Because holders are
 * recycled, bind resets each view's visibility before loading.
 */
package com.evsatro.evsatro.ui.files.open

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.glide.GlideHelper
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.files.utils.isImage
import com.evsatro.evsatro.ui.files.utils.isVideo
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.google.android.exoplayer2.ui.PlayerView
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase

class FullScreenPhotoViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {

    /**
     * position is only used for the root view's tag. A null dismissListener makes single taps do
     * nothing.
     */
    fun bind(
        fileItem: FileItem,
        position: Int,
        dismissListener: FullScreenPhotoAdapter.DismissListener?
    ) {
        // The label is hidden on every bind so that an error from the item this recycled holder
        // showed before doesn't linger.
        root.findViewById<AppCompatTextView>(ViewIds.Id.previewError).setVisible(false)
        root.findViewById<PlayerView>(ViewIds.Id.playerPreview).setVisible(fileItem.isVideo())
        root.findViewById<ImageViewTouch>(ViewIds.Id.imageZoom).setVisible(fileItem.isImage())
        // The spinner only appears for images, since only an image load ever hides it again.
        root.findViewById<ProgressBar>(ViewIds.Id.progressBar).setVisible(fileItem.isImage())

        // Items that are neither images nor videos leave every view hidden.
        if (fileItem.isImage()) {
            root.findViewById<ImageViewTouch>(ViewIds.imageZoom).setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN)
            root.findViewById<ImageViewTouch>(ViewIds.imageZoom).setSingleTapListener {
                invokeDismiss(dismissListener)
            }
            root.findViewById<ImageViewTouch>(ViewIds.Id.imageZoom).setScaleEnabled(true)
            root.findViewById<ImageViewTouch>(ViewIds.Id.imageZoom).setDoubleTapEnabled(true)

            // If getFile returns a file, Glide loads it and previewUrl is never tried, even when
            // that load fails. Only a null file falls through to the remote preview.
            val file = fileItem.getFile()

            // Prefer the locally cached file, otherwise load the remote preview
            (
                (if (file == null) {
                    null
                } else {
                    Glide.with(root).load(file)
                })
                    ?: GlideHelper.with(root).load(fileItem.previewUrl)
                )
                .priority(Priority.HIGH)
                .listener(
                    object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any?,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // The safe call allows findViewById to return null inside the
                            // asynchronous callback.
                            root.findViewById<ProgressBar>(ViewIds.Id.progressBar)
                                ?.setVisible(false)
                            // Returning false leaves Glide to put the drawable into the zoom view
                            // itself.
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            logError(
                                "FilesMediaVH",
                                "Preview failed to load, e = ${e?.message}, preview url = ${fileItem.previewUrl}",
                                e
                            )
                            // The error label takes the spinner's place. Returning false lets
                            // Glide go on with its own failure handling for the target.
                            root.findViewById<AppCompatTextView>(ViewIds.Id.previewError)?.setVisible(true)
                            root.findViewById<ProgressBar>(ViewIds.Id.progressBar)?.setVisible(false)
                            return false
                        }
                    }
                )
                .into(root.findViewById<ImageViewTouch>(ViewIds.Id.imageZoom))
        }
        // The tag follows the bound position, for example View3 for position 3, and is rewritten
        // each time a recycled holder is bound.
        root.tag = "View$position"
    }

    private fun invokeDismiss(dismissListener: FullScreenPhotoAdapter.DismissListener?) {
        dismissListener?.onDismiss()
    }
}
