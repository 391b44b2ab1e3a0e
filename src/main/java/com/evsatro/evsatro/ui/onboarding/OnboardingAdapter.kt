/*
 * Feeds onboarding pages to a RecyclerView. Each item inflates the onboarding page layout and is
 * filled by PageViewHolder.bind.
 */
package com.evsatro.evsatro.ui.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vestel.cloud.R

class OnboardingAdapter : RecyclerView.Adapter<PageViewHolder>() {

    var pages: List<PageInfo>? = null
        set(value) {
            field = value
            // Assigning a new list redraws every item.
            notifyDataSetChanged()
        }

    /**
     * A null list counts as zero items, so onBindViewHolder's non-null assertion only runs once
     * pages is set.
     */
    override fun getItemCount(): Int = pages?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_onboarding, parent, false)
        return PageViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.bind(pages!![position])
    }
}
