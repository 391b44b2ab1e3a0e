/*
 * Holds a calendar suggestion and exposes it through SuggestionItem by mapping each inherited
 * property onto one of its own fields. writeToParcel writes id, name, subType and lang as strings
 * and then the two timestamps as longs, and CREATOR restores them in that order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class CalendarSuggestionItem(
    val id: String,
    val name: String,
    val subType: String,
    val lang: String,
    val createdAt: Long,
    val updatedAt: Long
) : SuggestionItem(), Parcelable {
    /**
     * title returns id and subtitle returns name; the remaining overrides return subType, lang,
     * createdAt and updatedAt with no conversion.
     */
    override val title get() = id
    override val subtitle get() = name
    override val iconUrl get() = subType
    override val key get() = lang
    override val beginTimestamp get() = createdAt
    override val endTimestamp get() = updatedAt

    /**
     * The field order here is the parcel format that createFromParcel depends on.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(subType)
        out.writeString(lang)
        out.writeLong(createdAt)
        out.writeLong(updatedAt)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CalendarSuggestionItem> =
            object : Parcelable.Creator<CalendarSuggestionItem> {
                // Each readString()!! assumes a non-null string; the matching writes always supply
                // one.
                override fun createFromParcel(parcel: Parcel) = CalendarSuggestionItem(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readLong()
                )

                override fun newArray(size: Int): Array<CalendarSuggestionItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
