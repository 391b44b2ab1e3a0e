/*
 * Shows at most three search suggestions of one SuggestionType, each row with a text and an icon
 * chosen by that type. setItems trims the list and redraws every row. A tap passes the tapped
 * SuggestionItem to onItemClick.
 */
package com.evsatro.evsatro.ui.photos.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.getString
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem
import com.vestel.cloud.R

class SuggestionAdapter(
    private val type: SuggestionType,
    private val onItemClick: (SuggestionItem) -> Unit,
) : RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder>() {

    companion object {
        /**
         * Maps each suggestion type to its row icon; the when covers every type, so a new
         * SuggestionType value must get an icon here before the code compiles.
         */
        private fun iconResIdFor(type: SuggestionType): Int = when (type) {
            SuggestionType.PLACES -> R.drawable.ic_search_places
            SuggestionType.ALBUMS -> R.drawable.ic_search_albums
            SuggestionType.DATES -> R.drawable.ic_search_dates
        }
    }

    /**
     * Starts empty, so the list shows no rows until setItems is called.
     */
    private var items = listOf<SuggestionItem>()

    class SuggestionViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        // Each bind overwrites the text, icon and click listener, so nothing from a row's previous
        // suggestion is left after it is recycled.
        fun bind(sug: SuggestionItem, type: SuggestionType, onItemClick: (SuggestionItem) -> Unit) {
            rootView.apply {
                findViewById<AppCompatTextView>(ViewIds.Id.suggestionText).text =
                    if (type == SuggestionType.ALBUMS && sug.subtitle.isBlank()) {
                        getString(R.string.l_common_untitledAlbum)
                    } else {
                        sug.subtitle
                    }
                findViewById<AppCompatImageView>(ViewIds.Id.suggestionIcon).setImageResource(iconResIdFor(type))
                setOnClickListener { onItemClick(sug) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.suggestion_item, parent, false)
        return SuggestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        holder.bind(items[position], type, onItemClick)
    }

    override fun getItemCount() = items.size

    fun setItems(list: List<SuggestionItem>) {
        // Only the first three suggestions are kept: a list of five shows items 0 to 2, and an
        // empty list clears the view.
        updateItems(list.take(3))
    }

    private fun updateItems(list: List<SuggestionItem>) {
        items = list
        // Signals a full refresh rather than item-level changes, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
