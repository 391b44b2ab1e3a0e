/*
 * Holds a book record (id, name, card counts, optional timestamps and optional links) as a
 * Parcelable, so it can pass through Android Parcels. writeToParcel and
 * BookItemCreator.readBookItem must keep the same order: two strings, two ints, then each nullable
 * field as an int flag (1 present, 0 absent) followed by the value only when present. Links is
 * written inline through its own writeToParcel and read back through Links.CREATOR. The CREATOR
 * fields in the companion objects are what Android looks up to rebuild instances.
 */
package com.evsatro.cloudikecontacts.core.dto

import android.os.Parcel
import android.os.Parcelable

data class BookItem(
    val id: String, val name: String, val cardsTotal: Int, val cardsDeleted: Int,
    val createdAt: Long?, val updatedAt: Long?, val links: Links?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeInt(cardsTotal)
        dest.writeInt(cardsDeleted)
        // Parcel has no nullable-long encoding, so a flag goes first; the reader treats any
        // non-zero flag as "value follows".
        if (createdAt != null) {
            dest.writeInt(1)
            dest.writeLong(createdAt)
        } else dest.writeInt(0)
        if (updatedAt != null) {
            dest.writeInt(1)
            dest.writeLong(updatedAt)
        } else dest.writeInt(0)
        if (links != null) {
            dest.writeInt(1)
            links.writeToParcel(dest, 0)
        } else dest.writeInt(0)
    }

    object BookItemCreator : Parcelable.Creator<BookItem> {
        override fun createFromParcel(src: Parcel): BookItem {
            return readBookItem(src)
        }

        override fun newArray(size: Int): Array<BookItem?> {
            return createBookItemArray(size)
        }

        /**
         * Reads fields in exactly the write order; id and name use !!, so a parcel holding null
         * there throws NullPointerException.
         */
        fun readBookItem(src: Parcel): BookItem {
            return BookItem(
                src.readString()!!,
                src.readString()!!,
                src.readInt(),
                src.readInt(),
                if (src.readInt() != 0) src.readLong() else null,
                if (src.readInt() != 0) src.readLong() else null,
                if (src.readInt() != 0) {
                    Links.CREATOR.createFromParcel(src)
                } else null)
        }

        fun createBookItemArray(size: Int): Array<BookItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookItem> = BookItemCreator
    }

    /**
     * Its two nullable strings need no flags, because writeString and readString already carry
     * null.
     */
    class Links(val self: String?, val next: String?) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(self)
            dest.writeString(next)
        }

        object LinksCreator : Parcelable.Creator<Links> {
            override fun createFromParcel(src: Parcel): Links {
                return readLinks(src)
            }

            override fun newArray(size: Int): Array<Links?> {
                return createLinksArray(size)
            }

            fun readLinks(src: Parcel): Links {
                return Links(
                    src.readString(),
                    src.readString()
                )
            }

            fun createLinksArray(size: Int): Array<Links?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Links> = LinksCreator
        }
    }

}
