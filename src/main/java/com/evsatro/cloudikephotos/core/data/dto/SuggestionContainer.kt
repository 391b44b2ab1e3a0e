/*
 * Groups four kinds of search suggestions (address, album, calendar and label) and moves them
 * across Android parcels as one value. Callers get either the address, calendar and label items
 * merged into one list or the album items alone, both typed as the common SuggestionItem
 * supertype. writeToParcel writes the four lists in a fixed order, and the CREATOR reads them back
 * in that same order, so the two must change together.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class SuggestionContainer(
    val addressSuggestions: List<AddressSuggestionItem>,
    val albumSuggestions: List<AlbumSuggestionItem>,
    val calendarSuggestion: List<CalendarSuggestionItem>,
    val labelSuggestions: List<LabelSuggestionItem>,
) : Parcelable {
    /**
     * Albums are left out here, and the result keeps address items first, then calendar, then
     * label; for example, sizes 2, 1 and 3 give six items in that sequence.
     */
    fun getCombinedSuggestions(): List<SuggestionItem> {
        return listOf<List<SuggestionItem>>(
            addressSuggestions,
            calendarSuggestion,
            labelSuggestions
        ).flatten()
    }

    fun getAlbumsAsSuggestions(): List<SuggestionItem> {
        return albumSuggestions
    }

    override fun describeContents() = 0

    // Each list is written as its size followed by the items, without per-item null markers.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(addressSuggestions.size)
        addressSuggestions.forEach { it.writeToParcel(this, flags) }
        writeInt(albumSuggestions.size)
        albumSuggestions.forEach { it.writeToParcel(this, flags) }
        writeInt(calendarSuggestion.size)
        calendarSuggestion.forEach { it.writeToParcel(this, flags) }
        writeInt(labelSuggestions.size)
        labelSuggestions.forEach { it.writeToParcel(this, flags) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SuggestionContainer> =
            object : Parcelable.Creator<SuggestionContainer> {
                // Each size that is read tells the matching item CREATOR how many entries to
                // consume, so this read order must mirror writeToParcel exactly; a size of zero
                // gives an empty list and reads no items.
                override fun createFromParcel(source: Parcel): SuggestionContainer {
                    val addressSuggestions = List(source.readInt()) {
                        AddressSuggestionItem.CREATOR.createFromParcel(source)
                    }
                    val albumSuggestions = List(source.readInt()) {
                        AlbumSuggestionItem.CREATOR.createFromParcel(source)
                    }
                    val calendarSuggestion = List(source.readInt()) {
                        CalendarSuggestionItem.CREATOR.createFromParcel(source)
                    }
                    val labelSuggestions = List(source.readInt()) {
                        LabelSuggestionItem.CREATOR.createFromParcel(source)
                    }
                    return SuggestionContainer(
                        addressSuggestions,
                        albumSuggestions,
                        calendarSuggestion,
                        labelSuggestions,
                    )
                }

                override fun newArray(size: Int): Array<SuggestionContainer?> = arrayOfNulls(size)
            }
    }
}
