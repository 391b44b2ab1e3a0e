/*
 * Binds one timeline grid cell from a PhotoItem. It loads the thumbnail with a placeholder chosen
 * by media type and shows the video and upload-status markers. When an ItemInteractionController
 * is in multiple-choice mode, it also shows a selection checkbox and insets the cover by a
 * selected margin. A null item, such as a paging placeholder, renders a generic image tile with
 * its markers hidden. Selection changes are animated by comparing the controller's current
 * selection with the AnimData it keeps per item id, and new AnimData is recorded before each
 * animation starts.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R

class PhotoViewHolder(
    v: View
) : RecyclerView.ViewHolder(v) {
    /**
     * Read from resources on first access. With LazyThreadSafetyMode.NONE there is no
     * synchronization, so access is expected from one thread.
     */
    companion object {
        private val selectedMarginLazy = lazy(LazyThreadSafetyMode.NONE) {
            appContext.resources.getDimensionPixelSize(R.dimen.timeline_item_selected_margin)
        }
        val selectedMargin by selectedMarginLazy
    }

    private var interactionController: ItemInteractionController? = null

    fun bind(
        photoItem: PhotoItem?,
        position: Int,
        interactionController: ItemInteractionController?,
        thumbnailSize: Int,
        spanCount: Int
    ) {
        this.interactionController = interactionController
        // A null item keeps none of the previous item's status markers, because cells are
        // recycled.
        if (photoItem == null) {
            itemView.findViewById<AppCompatImageView>(ViewIds.cover)
                .setImageResource(R.drawable.icon_grid_image)
            itemView.findViewById<View>(ViewIds.notUploadedText).setVisible(false)
            itemView.findViewById<View>(ViewIds.notUploadedIcon).setVisible(false)
            itemView.findViewById<View>(ViewIds.videoIcon).setVisible(false)
            itemView.findViewById<ProgressBar>(ViewIds.uploadProgress).setVisible(false)
            itemView.findViewById<View>(ViewIds.uploadProgressOverlay).setVisible(false)
            // In multiple-choice mode the empty tile shows the unselected overlay and an unchecked
            // checkbox, matching real unselected cells.
            itemView.findViewById<View>(ViewIds.unselectedOverlay).setVisible(
                interactionController?.isMultipleChoice() == true
            )
            itemView.findViewById<AppCompatCheckBox>(ViewIds.selectionCheckBox).apply {
                isChecked = false
                setVisible(interactionController?.isMultipleChoice() == true)
            }
        } else {
            val placeholder = if (photoItem.mediaType == PhotoItem.MediaType.VIDEO) {
                R.drawable.icon_grid_video
            } else {
                R.drawable.icon_grid_image
            }
            // If loadThumbnail returns a request, it is resized only when thumbnailSize is
            // positive, which is 0 until the adapter gets a span count. The image is
            // center-cropped, and the placeholder shows both while loading and on error. A null
            // request falls back to setting the placeholder directly.
            PhotosHelper.loadThumbnail(
                itemView.findViewById(ViewIds.cover),
                photoItem
            )?.run {
                if (thumbnailSize > 0) override(thumbnailSize)
                centerCrop()
                thumbnail(0.1f)
                placeholder(placeholder)
                error(placeholder)
                into(itemView.findViewById<AppCompatImageView>(ViewIds.cover))
            } ?: itemView.findViewById<AppCompatImageView>(
                ViewIds.cover
            ).setImageResource(placeholder)
            // The video badge shows only for VIDEO items, so it is cleared when a recycled cell is
            // rebound to an image.
            itemView.findViewById<View>(ViewIds.videoIcon).setVisible(
                photoItem.mediaType == PhotoItem.MediaType.VIDEO
            )
            val progressBar = itemView.findViewById<ProgressBar>(ViewIds.uploadProgress)
            when (photoItem.uploadStatus) {
                PhotoItem.UploadStatus.DONE -> {
                    itemView.findViewById<View>(ViewIds.uploadProgressOverlay).setVisible(false)
                    progressBar.setVisible(false)
                    itemView.findViewById<View>(ViewIds.notUploadedText).setVisible(false)
                    itemView.findViewById<View>(ViewIds.notUploadedIcon).setVisible(false)
                }
                PhotoItem.UploadStatus.UPLOADING -> {
                    // Views change only when the progress bar is hidden, so repeated rebinds
                    // during an upload leave the views as they already are.
                    if (!progressBar.isVisible) {
                        progressBar.setVisible(true)
                        itemView.findViewById<View>(ViewIds.uploadProgressOverlay).setVisible(true)
                        itemView.findViewById<AppCompatTextView>(ViewIds.notUploadedText).setVisible(false)
                        itemView.findViewById<AppCompatImageView>(ViewIds.notUploadedIcon).setVisible(false)
                    }
                }
                else -> {
                    itemView.findViewById<View>(ViewIds.uploadProgressOverlay).setVisible(false)
                    progressBar.setVisible(false)
                    itemView.findViewById<AppCompatTextView>(ViewIds.notUploadedText).setVisible(spanCount < 4)
                    itemView.findViewById<AppCompatImageView>(ViewIds.notUploadedIcon).setVisible(spanCount > 3)
                }
            }
            // Selection visuals are touched only when a controller is present.
            interactionController?.let { controller ->
                controller.bindView(
                    itemView,
                    position,
                    photoItem,
                    photoItem.id
                )
                if (controller.isMultipleChoice()) {
                    val isSelected = controller.isSelected(photoItem.id)
                    val animData = controller.getAnimData(photoItem.id)
                    // A null AnimData makes both flags false, so the cell takes the static branch
                    // and nothing animates.
                    val doAnimateSelectedIn = isSelected && (animData?.selected == false)
                    val doAnimateSelectedOut = !isSelected && (animData?.animating == false)
                    // Kept so the animation branches can scale the checkbox.
                    val selected = itemView.findViewById<AppCompatCheckBox>(ViewIds.selectionCheckBox).apply {
                        setVisible(true)
                        isChecked = isSelected
                    }
                    itemView.findViewById<View>(ViewIds.unselectedOverlay).setVisible(!isSelected)
                    val valueAnimator = when {
                        // Records new AnimData for the id before animating. The checkbox scales
                        // from 0 to 1 over 250 ms while the padding grows from 0 to
                        // selectedMargin.
                        doAnimateSelectedIn -> {
                            controller.putAnimData(
                                photoItem.id,
                                ItemInteractionController.AnimData(true, false)
                            )
                            ValueAnimator.ofInt(0, selectedMargin)
                                .apply {
                                    selected.scaleX = 0f
                                    selected.scaleY = 0f
                                    selected.animate().run {
                                        duration = 250
                                        scaleX(1f)
                                        scaleY(1f)
                                        start()
                                    }
                                }
                        }
                        // Records new AnimData, then shrinks the padding back to 0; the checkbox
                        // scale is left unchanged.
                        doAnimateSelectedOut -> {
                            controller.putAnimData(
                                photoItem.id,
                                ItemInteractionController.AnimData(false, true)
                            )
                            ValueAnimator.ofInt(selectedMargin, 0)
                        }
                        else -> {
                            // No animation runs here, so the padding jumps to its final value. The
                            // scale is reset because a recycled checkbox may still carry the 0
                            // scale from an animate-in.
                            val margin = if (isSelected) selectedMargin else 0
                            itemView.findViewById<FrameLayout>(ViewIds.coverContainer)
                                .setPadding(
                                    margin,
                                    margin,
                                    margin,
                                    margin
                                )
                            selected.scaleX = 1f
                            selected.scaleY = 1f
                            null
                        }
                    }
                    // The padding animation lasts 200 ms, and applyAnimatedPadding handles each
                    // frame.
                    valueAnimator?.run {
                        addUpdateListener(::applyAnimatedPadding)
                        duration = 200
                        start()
                    }
                } else {
                    // Outside multiple-choice mode, all selection visuals are cleared so a
                    // recycled cell shows no leftover inset or checkbox.
                    itemView.findViewById<FrameLayout>(ViewIds.coverContainer).setPadding(0, 0, 0, 0)
                    itemView.findViewById<View>(ViewIds.unselectedOverlay).setVisible(false)
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.selectionCheckBox).apply {
                        isChecked = false
                        setVisible(false)
                    }
                }
            }
        }
    }

    private fun applyAnimatedPadding(valueAnimator: ValueAnimator) {
        // The cast holds because both animators are built with ValueAnimator.ofInt.
        val margin = valueAnimator.animatedValue as Int
        itemView.findViewById<FrameLayout>(ViewIds.coverContainer)
            .setPadding(margin, margin, margin, margin)
    }
}
