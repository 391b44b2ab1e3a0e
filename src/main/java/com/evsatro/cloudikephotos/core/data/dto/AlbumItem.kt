/*
 * Holds an album, including an optional nested cover photo and an AlbumType, as a Parcelable.
 * writeToParcel and CREATOR mirror each other field by field: the cover is preceded by a 0/1
 * presence flag, the type travels as its enum name, and the boolean travels as an int.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class AlbumItem(
    val id: String,
    val cover: PhotoItem?,
    val createdAt: Long,
    val updatedAt: Long,
    val description: String?,
    val type: AlbumType,
    val sharedHash: String?,
    val isSharedForEdit: Boolean,
    val sharedLink: String?,
    val photoCount: Int,
    val firstPhotoCreatedAt: Long,
    val lastPhotoCreatedAt: Long,
) : Parcelable {
    /**
     * Each constant carries a lowercase string value, which fromValue matches against.
     */
    enum class AlbumType(val value: String) {
        UNKNOWN(""),
        SIMPLE("simple"),
        SMART("smart"),
        SHARED("shared"),
        HIDDEN_SHARED("hidden_shared");

        companion object {
            /**
             * Lowercases the input before comparing, so "Shared" becomes "shared" and returns
             * SHARED; anything unmatched, and also the empty string, returns UNKNOWN.
             */
            fun fromValue(str: String): AlbumType {
                val vl = str.lowercase()
                values().forEach { e ->
                    if (vl == e.value) return e
                }
                return UNKNOWN
            }
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)

        // The flag tells the reader whether a cover follows; without it, the reader could not tell
        // a missing cover from the next field.
        if (cover == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            cover.writeToParcel(out, flags)
        }

        out.writeLong(createdAt)
        out.writeLong(updatedAt)
        out.writeString(description)
        // Writes the constant name, not value, because the reader uses valueOf, which throws on an
        // unknown name; renaming a constant changes what valueOf accepts.
        out.writeString(type.name)
        out.writeString(sharedHash)
        // Written as 1 or 0; the reader treats any non-zero int as true.
        out.writeInt(if (isSharedForEdit) 1 else 0)
        out.writeString(sharedLink)
        out.writeInt(photoCount)
        out.writeLong(firstPhotoCreatedAt)
        out.writeLong(lastPhotoCreatedAt)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlbumItem> = object : Parcelable.Creator<AlbumItem> {
            override fun createFromParcel(parcel: Parcel) = AlbumItem(
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else {
                    PhotoItem.CREATOR.createFromParcel(parcel)
                },
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString(),
                AlbumType.valueOf(parcel.readString()!!),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readLong()
            )

            override fun newArray(size: Int): Array<AlbumItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
