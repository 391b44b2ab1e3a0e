/*
 * Carries an address suggestion as a Parcelable and exposes its fields through the SuggestionItem
 * properties. writeToParcel writes four strings and then two longs, and CREATOR reads them back in
 * that same order, so both sides must change together.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class AddressSuggestionItem(
    val id: String,
    val name: String,
    val subType: String,
    val lang: String,
    val createdAt: Long,
    val updatedAt: Long
) : SuggestionItem(), Parcelable {
    /**
     * The overrides are plain renames: title is id, subtitle is name, iconUrl is subType, key is
     * lang, and the timestamps are createdAt and updatedAt.
     */
    override val title get() = id
    override val subtitle get() = name
    override val iconUrl get() = subType
    override val key get() = lang
    override val beginTimestamp get() = createdAt
    override val endTimestamp get() = updatedAt

    /**
     * This order is the wire format; createFromParcel reads positionally with no field tags.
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
        val CREATOR: Parcelable.Creator<AddressSuggestionItem> =
            object : Parcelable.Creator<AddressSuggestionItem> {
                // Each non-null assertion throws if the parcel holds a null string, which
                // writeToParcel never writes because all four strings are non-null.
                override fun createFromParcel(parcel: Parcel) = AddressSuggestionItem(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readLong()
                )

                override fun newArray(size: Int): Array<AddressSuggestionItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
