/*
 * Renders one album tile in a paged list: a square cover thumbnail or placeholder, a title, a
 * photo count and a date range, plus a selection checkbox when the interaction controller is in
 * multiple-choice mode. The adapter calls bind for each position. For a null item, bind clears the
 * view. Otherwise it fills the texts and asks the controller for the album's selection state and
 * stored animation data. Those two values decide whether to run a check or uncheck animation or to
 * apply the final state at once. The running animator is kept so the next bind on this recycled
 * holder can cancel it, and the companion's update callback turns each animated value into cover
 * padding and background alpha.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.vestel.cloud.R

class AlbumViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    companion object {
        /**
         * Padding around the cover while selected, and the end value of both animators; 16dp is
         * converted to pixels once.
         */
        private val checkedPadding = 16.dpToPx()
        /**
         * Corner radius for the rounded thumbnail transform, read from resources once.
         */
        private val cornerRadius =
            appContext.resources.getDimensionPixelSize(R.dimen.albums_item_corner_radius)

        // Fades the empty-album background in and grows the cover padding along with the animator
        private fun onCheckAnimationUpdate(holder: AlbumViewHolder, animator: ValueAnimator) {
            val radius = (animator.animatedValue as Int)
            val bg = holder.itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).background
            if (bg != null) {
                // Alpha uses integer division, so at the final value it can fall short of 255. For
                // example, with a padding of 48 px, 255 / 48 is 5 and 5 * 48 is 240. The check
                // below therefore forces full opacity once the checked end value is reached.
                bg.alpha = 255 / checkedPadding * radius
                if (radius == checkedPadding) {
                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).background.alpha =
                        255
                }
            }
            // Padding is applied whether or not a background exists, so albums with a cover also
            // shrink inside their frame while selected.
            holder.itemView.findViewById<FrameLayout>(ViewIds.layout_album_cover)
                .setPadding(radius, radius, radius, radius)
        }
    }

    private var interactionController: ItemInteractionController? = null
    /**
     * Animator started by the latest bind, held so that a later bind can cancel it before the
     * holder shows another album.
     */
    private var checkAnimator: ValueAnimator? = null

    fun bind(
        albumItem: AlbumItem?,
        position: Int,
        controller: ItemInteractionController?,
        imageWidthPx: Int
    ) {
        interactionController = controller
        // Cancelling first stops an animation from a previous album from writing padding and alpha
        // into views that now show a different item.
        checkAnimator?.cancel()
        checkAnimator = null

        val defaultBgImage = R.drawable.ic_album_placeholder

        // A null item is a paging placeholder, so every field a real bind may set is cleared,
        // including the selection background, the padding and the checkbox.
        if (albumItem == null) {
            Glide.with(itemView).load(defaultBgImage).into(itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover))
            itemView.findViewById<AppCompatTextView>(ViewIds.tv_album_title).text = ""
            itemView.findViewById<AppCompatTextView>(ViewIds.tv_album_count).text = ""
            itemView.findViewById<AppCompatTextView>(ViewIds.tv_album_dates).text = ""
            itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).background = null
            itemView.findViewById<FrameLayout>(ViewIds.layout_album_cover).setPadding(0, 0, 0, 0)
            itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).isChecked = false
            itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).setVisible(false)
        } else {
            val albumCoverPhoto = albumItem.cover

            // Albums with no cover or zero photos get the plain placeholder and no thumbnail
            // request.
            if (albumCoverPhoto == null || albumItem.photoCount == 0) {
                Glide.with(itemView).load(defaultBgImage).into(itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover))
            } else {
                // loadThumbnail may return null, in which case no request is made. Otherwise the
                // request is sized to an imageWidthPx square, center-cropped and then rounded.
                PhotosHelper
                        .loadThumbnail(itemView, albumCoverPhoto, false)?.apply {
                            this.override(imageWidthPx, imageWidthPx)
                            placeholder(R.drawable.ic_album_placeholder)
                            transform(CenterCrop(), RoundedCorners(cornerRadius))
                        }?.into(itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover))
            }

            itemView.findViewById<AppCompatTextView>(ViewIds.tv_album_title).text =
                if (albumItem.description.isNullOrEmpty()) getString(R.string.l_common_untitledAlbum) else albumItem.description
            itemView.findViewById<AppCompatTextView>(ViewIds.tv_album_count).text = "${albumItem.photoCount}"
            // Both timestamps at zero means no dates are known, so the line is blanked instead of
            // formatted.
            if (albumItem.firstPhotoCreatedAt == 0L && albumItem.lastPhotoCreatedAt == 0L) {
                itemView.findViewById<AppCompatTextView>(ViewIds.tv_album_dates).text = ""
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.tv_album_dates).text =
                    TimelineDateFormatter.formatRange(
                        albumItem.firstPhotoCreatedAt, albumItem.lastPhotoCreatedAt
                    )
            }

            // With no controller, the click binding and all selection handling below are skipped
            // and the checkbox keeps its current state.
            controller?.also { ctrl ->
                ctrl.bindView(itemView.findViewById(ViewIds.layout_clickable), position, albumItem, albumItem.id)
                if (ctrl.isMultipleChoice()) {
                    val isSelected = ctrl.isSelected(albumItem.id)
                    // Animation data is stored per album id, so a rebind after scrolling does not
                    // replay a finished transition. Selecting stores selected=true,
                    // animating=false. A later deselect sees animating false, animates out and
                    // stores selected=false, animating=true. Reselecting sees selected false and
                    // animates in again. With no stored data both flags below are false and the
                    // state is applied without animation.
                    val animData = ctrl.getAnimData(albumItem.id)
                    val needCheckedAnim = isSelected && animData?.selected == false
                    val needUncheckedAnim = !isSelected && animData?.animating == false

                    itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).setVisible(true)
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).isChecked = isSelected

                    // The when yields the animator to run, or null when the final state is set
                    // directly.
                    val animator: ValueAnimator? = when {
                        needCheckedAnim -> {
                            ctrl.putAnimData(
                                albumItem.id, ItemInteractionController.AnimData(
                                    selected = true, animating = false
                                )
                            )
                            // Padding grows from 0 to checkedPadding while the checkbox pops from
                            // scale 0 to 1 over 250 ms.
                            ValueAnimator.ofInt(0, checkedPadding).apply {
                                itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).scaleX = 0f
                                itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).scaleY = 0f
                                itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).animate().apply {
                                    duration = 250
                                    scaleX(1f)
                                    scaleY(1f)
                                    start()
                                }
                            }
                        }

                        needUncheckedAnim -> {
                            ctrl.putAnimData(
                                albumItem.id, ItemInteractionController.AnimData(
                                    selected = false, animating = true
                                )
                            )
                            // Reverse animation, shrinking the padding back to 0; the checkbox
                            // scale is left as it is.
                            ValueAnimator.ofInt(checkedPadding, 0)
                        }

                        else -> {
                            val padding = if (isSelected) checkedPadding else 0
                            // Only cover-less albums use the empty background: it is added at full
                            // opacity when selected and removed when not.
                            if (albumCoverPhoto == null) {
                                if (isSelected &&
                                    itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).background == null ) {
                                    itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).setBackgroundResource(R.drawable.album_item_empty_bg)
                                    itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).background.alpha = 255
                                } else if (!isSelected) {
                                    itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).background = null
                                }
                            }
                            itemView.findViewById<FrameLayout>(ViewIds.layout_album_cover).setPadding(padding, padding, padding, padding)
                            itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).apply {
                                // Scale is reset to 1 because the checked branch sets it to 0
                                // before animating it back up.
                                scaleX = 1f
                                scaleY = 1f
                            }
                            null
                        }
                    }
                    animator?.run {
                        // The update callback only fades a background that exists, so a cover-less
                        // album gets the empty background before the animator starts.
                        if (albumCoverPhoto == null && itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).background == null) {
                            itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).setBackgroundResource(R.drawable.album_item_empty_bg)
                        }
                        addUpdateListener { animation ->
                            onCheckAnimationUpdate(this@AlbumViewHolder, animation)
                        }
                        duration = 200
                        // Stored before starting so the next bind can cancel it.
                        checkAnimator = this
                        start()
                    }
                } else {
                    // Outside multiple choice, the selection background, padding and checkbox are
                    // all cleared outright.
                    itemView.findViewById<AppCompatImageView>(ViewIds.iv_album_cover).background = null
                    itemView.findViewById<FrameLayout>(ViewIds.layout_album_cover).setPadding(0, 0, 0, 0)
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).isChecked = false
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.cb_album_select).setVisible(false)
                }
            }
        }
    }
}
