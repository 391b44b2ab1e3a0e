/*
 * Binds a timeline section header row, setting its text to the formatted creation date of the
 * given photo.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R

class PhotoHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val headerText: TextView = view.findViewById(R.id.timeline_header_text)
    private val headerCheckBox: AppCompatCheckBox = view.findViewById(R.id.header_checkbox)

    fun bind(item: PhotoItem?, checked: Boolean) {
        // A null item leaves the header text untouched, so a recycled view keeps whatever date it
        // showed before.
        item?.let { p ->
            headerText.text =
                TimelineDateFormatter.formatTimelineHeader(p.createdAt)
        }
    }
}
