/*
 * Wraps an album suggestion as a Parcelable whose SuggestionItem properties are views over its own
 * fields. Serialization writes four strings then two longs, and CREATOR must read them back in
 * exactly that order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class AlbumSuggestionItem(
    val id: String,
    val name: String,
    val subType: String,
    val lang: String,
    val createdAt: Long,
    val updatedAt: Long
) : SuggestionItem(), Parcelable {
    /**
     * title returns id and subtitle returns name; iconUrl, key and the two timestamps likewise
     * just return subType, lang, createdAt and updatedAt.
     */
    override val title get() = id
    override val subtitle get() = name
    override val iconUrl get() = subType
    override val key get() = lang
    override val beginTimestamp get() = createdAt
    override val endTimestamp get() = updatedAt

    /**
     * Positional layout: reordering these writes without matching createFromParcel shifts every
     * later field.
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
        val CREATOR: Parcelable.Creator<AlbumSuggestionItem> =
            object : Parcelable.Creator<AlbumSuggestionItem> {
                // readString()!! throws on null, which cannot occur for parcels written by
                // writeToParcel since all strings are non-null.
                override fun createFromParcel(parcel: Parcel) = AlbumSuggestionItem(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readLong()
                )

                override fun newArray(size: Int): Array<AlbumSuggestionItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
