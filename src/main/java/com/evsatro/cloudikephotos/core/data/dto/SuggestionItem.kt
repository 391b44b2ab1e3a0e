/*
 * Defines a parcelable base for suggestion entries whose properties default to empty strings and
 * zero timestamps and are open for subclasses to override.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

open class SuggestionItem() : Parcelable {
    open val title = ""
    open val subtitle = ""
    open val iconUrl = ""
    open val key = ""
    open val beginTimestamp = 0L
    open val endTimestamp = 0L

    override fun describeContents() = 0

    /**
     * Only a single int goes into the parcel, and no property values are written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SuggestionItem> =
            object : Parcelable.Creator<SuggestionItem> {
                // Consumes that one int and always returns a new base instance with default
                // values, whatever type was written.
                override fun createFromParcel(source: Parcel): SuggestionItem {
                    source.readInt()
                    return SuggestionItem()
                }

                override fun newArray(size: Int): Array<SuggestionItem?> = arrayOfNulls(size)
            }
    }
}
