/*
 * Copies a PageInfo into one onboarding page view. Each view lookup uses a safe call, so a view
 * missing from the layout is simply skipped.
 */
package com.evsatro.evsatro.ui.onboarding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.utils.setVisible

class PageViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    fun bind(pageInfo: PageInfo) {
        rootView.findViewById<AppCompatImageView>(ViewIds.page_image)?.setImageResource(pageInfo.imgResId)
        rootView.findViewById<AppCompatTextView>(ViewIds.page_title)?.text = pageInfo.title
        rootView.findViewById<AppCompatTextView>(ViewIds.page_subtitle)?.text = pageInfo.subtitle
        // The subtitle is hidden when it is null or contains only whitespace. For example, "  "
        // trims to empty and is hidden.
        rootView.findViewById<AppCompatTextView>(ViewIds.page_subtitle)?.setVisible(pageInfo.subtitle?.trim()?.isNotEmpty() == true)
    }
}
