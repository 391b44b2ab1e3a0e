/*
 * Supplies pages for a full-screen list. Each position inflates one photo layout and binds the
 * file item at that index, handing on the dismiss listener. Both items and listener are plain
 * mutable properties that are read at bind time.
 */
package com.evsatro.evsatro.ui.files.open

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.vestel.cloud.R

class FullScreenPhotoAdapter(
    private val disListener: () -> Unit,
    private val flingListener: (fromVelocityY: Int, toVelocityY: Int, pivotPercent: Float) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new list doesn't refresh the view by itself, so the adapter still has to be
     * notified.
     */
    var items: List<FileItem> = listOf()

    var listener: DismissListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_full_screen_photo, parent, false)
        return FullScreenPhotoViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder only creates FullScreenPhotoViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as FullScreenPhotoViewHolder).bind(items[position], position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface DismissListener {
        fun onDismiss()
    }
}
