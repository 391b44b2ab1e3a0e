/*
 * Holds a label suggestion, exposes it through the SuggestionItem properties and can be passed as
 * a Parcel. The constructor fields are private, so other code reads them only through the
 * overrides. These map id to title, name to subtitle, subType to iconUrl, lang to key, and the two
 * timestamps to the begin and end of the range. Writing and reading follow one fixed order: four
 * strings, then two longs.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class LabelSuggestionItem(
    private val id: String,
    private val name: String,
    private val subType: String,
    private val lang: String,
    private val createdAt: Long,
    private val updatedAt: Long
) : SuggestionItem(), Parcelable {
    override val title: String get() = id
    override val subtitle: String get() = name
    override val iconUrl: String get() = subType
    override val key: String get() = lang
    override val beginTimestamp: Long get() = createdAt
    override val endTimestamp: Long get() = updatedAt

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(subType)
        dest.writeString(lang)
        dest.writeLong(createdAt)
        dest.writeLong(updatedAt)
    }

    companion object CREATOR : Parcelable.Creator<LabelSuggestionItem> {
        override fun createFromParcel(parcel: Parcel): LabelSuggestionItem = createItem(parcel)

        override fun newArray(size: Int): Array<LabelSuggestionItem?> = createArray(size)


        /**
         * Every string here is read with !!, so each one must have been written non-null.
         */
        private fun createItem(parcel: Parcel): LabelSuggestionItem {
            return LabelSuggestionItem(
                id = parcel.readString()!!,
                name = parcel.readString()!!,
                subType = parcel.readString()!!,
                lang = parcel.readString()!!,
                createdAt = parcel.readLong(),
                updatedAt = parcel.readLong()
            )
        }

        private fun createArray(size: Int): Array<LabelSuggestionItem?> {
            return arrayOfNulls(size)
        }
    }
}
