/*
 * A book summary that Android can pass between components as a Parcelable, with a nested Links
 * value parcelled the same way. writeToParcel and the private Parcel constructor must handle
 * fields in exactly the same order. Each nullable field is preceded by an int flag, 0 for null and
 * 1 for present. Links writes its two strings inline after BookItem's flag, so its CREATOR is
 * called directly on the same Parcel.
 */
package com.evsatro.cloudikecontacts.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class BookItem(
    val id: String,
    val name: String,
    val cardsTotal: Int,
    val cardsDeleted: Int,
    val createdAt: Long?,
    val updatedAt: Long?,
    val links: Links?
) : Parcelable {


    class Links(
        val primaryLink: String?,
        private val secondaryLink: String?
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(this.primaryLink)
            out.writeString(this.secondaryLink)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Links> = object : Parcelable.Creator<Links> {
                override fun createFromParcel(parcel: Parcel): Links {
                    return Links(parcel)
                }

                override fun newArray(size: Int): Array<Links?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Reads the two strings in the order writeToParcel wrote them; either may come back null.
         */
        private constructor(inp: Parcel) : this(
            inp.readString(),
            inp.readString()
        ) {
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.id)
        out.writeString(this.name)
        out.writeInt(this.cardsTotal)
        out.writeInt(this.cardsDeleted)
        // Example: createdAt = null writes only 0, while createdAt = 5 writes 1 and then 5L.
        if (createdAt == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(createdAt)
        }
        if (updatedAt == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(updatedAt)
        }
        if (links == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Writes into the same Parcel, so the link strings follow the flag directly.
            links.writeToParcel(out, flags)
        }


    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookItem> = object : Parcelable.Creator<BookItem> {
            override fun createFromParcel(parcel: Parcel): BookItem {
                return BookItem(parcel)
            }

            override fun newArray(size: Int): Array<BookItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Each readInt consumes a flag before its optional value, mirroring writeToParcel step for
     * step.
     */
    private constructor(inp: Parcel) : this(
            inp.readString()!!,
            inp.readString()!!,
            inp.readInt(),
            inp.readInt(),
            if (inp.readInt() == 0) null else inp.readLong(),
            if (inp.readInt() == 0) null else inp.readLong(),
            if (inp.readInt() == 0) null else Links.CREATOR.createFromParcel(inp)
    ) {
    }
}
