/*
 * Shows local files as a grid of thumbnails that Glide loads from each item's file path, and shows
 * selection state on each cell when an interaction controller is set. The adapter holds the list,
 * the thumbnail size and the controller set through its setters, and passes them to the view
 * holder on every bind. In multi-choice mode the holder asks the controller, keyed by the item's
 * path, whether the item is selected and what animation record it holds. From those two answers it
 * either animates the content padding and the checkbox scale, or applies the final padding at
 * once.
 */
package com.evsatro.evsatro.ui.files.select

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.evsatro.ui.photos.timeline.PhotoViewHolder
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.isVisible as visible
import android.widget.CheckBox
import android.widget.ImageView
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.cloudikelocalfs.LocalItem
import com.vestel.cloud.R
import java.io.File

class LocalMediaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setItems is called; getItemCount reports zero then, so the force-unwrap in
     * onBindViewHolder is not reached.
     */
    private var items: List<LocalItem>? = null
    /**
     * Passed to Glide's override as both width and height; it stays 0 until setThumbSize is
     * called.
     */
    private var thumbSize:Int = 0
    private var interactionController: ItemInteractionController? = null

    class LocalMediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each of these accessors calls findViewById on every use; no view reference is cached in
         * the holder.
         */
        private val View.backgroundView get() = findViewById<View>(ViewIds.backgroundView)
        private val View.videoIcon get() = findViewById<View>(ViewIds.videoIcon)
        private val View.imageThumb get() = findViewById<ImageView>(ViewIds.imageThumb)
        private val View.select get() = findViewById<CheckBox>(ViewIds.select)
        private val View.contentContainer get() = findViewById<View>(ViewIds.contentContainer)

        /**
         * The path is the key for every controller call in bind, so two items with the same path
         * share selection and animation state.
         */
        fun LocalItem.getItemPath():String = path

        fun bind(item:LocalItem, position: Int, thumbSize:Int, interactionController:ItemInteractionController?) {

            // The same drawable is shown while the thumbnail loads and when it fails, chosen only
            // by whether the item is a video.
            val placeholder = when(item.type) {
                LocalItem.FileType.VIDEO -> R.drawable.icon_grid_video
                else -> R.drawable.icon_grid_image
            }

            // Reset on every bind because holders are recycled; the multi-choice branch below may
            // show it again.
            itemView.backgroundView.visible = false
            itemView.videoIcon.visible = (item.type == LocalItem.FileType.VIDEO)
            Glide.with(itemView).load(File(item.path))
                .override(thumbSize)
                .placeholder(placeholder)
                .error(placeholder)
                .into(itemView.imageThumb)

            interactionController?.let { interactionController ->
                interactionController.bindView(itemView, position, item, item.getItemPath())
                if (interactionController.isMultipleChoice()) {

                    val selected = interactionController.isSelected(item.getItemPath())
                    val animData = interactionController.getAnimData(item.getItemPath())
                    // Grow when the item is selected now but its stored record is not, for example
                    // right after a tap selects it. Shrink when it is unselected, a record exists
                    // and that record is not animating. With no record, neither animation runs and
                    // the final padding is applied directly.
                    val animateMargin = selected && animData != null && !animData.selected
                    val animateUnmargin = !selected && animData != null  && !animData.animating

                    itemView.select.visible = true
                    itemView.select.isChecked = selected
                    itemView.backgroundView.visible = !selected

                    var animator: ValueAnimator? = null
                    if (animateMargin) {
                        // Stores a new record for this path before the animators start.
                        interactionController.putAnimData(item.getItemPath(), ItemInteractionController.AnimData(true, false))
                        // The padding grows from 0 to selectedMargin over 200 ms, while the
                        // checkbox scales from 0 to full size over 250 ms.
                        animator = ValueAnimator.ofInt(0, PhotoViewHolder.selectedMargin)
                        itemView.select.apply {
                            scaleX = 0f
                            scaleY = 0f
                            animate().apply {
                                duration = 250L
                                scaleX(1f)
                                scaleY(1f)
                                start()
                            }
                        }
                    }

                    if (animateUnmargin) {
                        interactionController.putAnimData(item.getItemPath(), ItemInteractionController.AnimData(false, true))
                        animator = ValueAnimator.ofInt(PhotoViewHolder.selectedMargin, 0)
                    }
                    else if (!animateMargin) {
                        val margin = if (selected) PhotoViewHolder.selectedMargin else 0
                        itemView.contentContainer.setPadding(margin, margin, margin, margin)
                        itemView.select.apply {
                            scaleX = 1f
                            scaleY = 1f
                        }
                    }

                    // One listener copies each animated int to all four padding sides; the
                    // animator is null when neither animation applies.
                    animator?.apply {
                        addUpdateListener { updateCheckboxPadding(it) }
                        duration = 200L
                        start()
                    }
                }
                else {
                    // Outside multi-choice mode all selection visuals are cleared, so a recycled
                    // cell shows no leftover checkbox or padding.
                    itemView.contentContainer.setPadding(0, 0, 0, 0)
                    itemView.backgroundView.visible = false
                    itemView.select.isChecked = false
                    itemView.select.visible = false
                }
            }
        }

        private fun updateCheckboxPadding(animator: ValueAnimator) {
            // The cast holds because both animators are built with ValueAnimator.ofInt.
            val value = animator.animatedValue as Int
            itemView.contentContainer.setPadding(value, value, value, value)
        }

    }

    fun setItems(list: List<LocalItem>) {
        this.items = list
        // Rebinds every row, because no item-level change is computed.
        notifyDataSetChanged()
    }

    fun setThumbSize(thumbSize:Int){
        // Does not notify the adapter, so only binds after this call use the new size.
        this.thumbSize = thumbSize
    }

    fun setInteractionController(controller:ItemInteractionController?) {
        // Also does not rebind, so visible cells keep their old selection visuals until their next
        // bind.
        interactionController = controller
    }

    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * viewType is ignored, so every row uses the same layout; it is inflated unattached so that
     * RecyclerView can attach it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocalMediaViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val rootView = layoutInflater.inflate(
            R.layout.files_local_media_item, parent, false
        )
        return LocalMediaViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as LocalMediaViewHolder).bind(items!![position], position, thumbSize, interactionController)
    }

}
