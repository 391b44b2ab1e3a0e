/*
 * Holds a family record with mutable fields and parcels it field by field. The nullable invite
 * hash uses writeString's own null handling, while the nullable expiry long is preceded by a 0/1
 * flag, and CREATOR reads the fields back in the same order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class FamilyItem(
    var id: String,
    var name: String,
    var ownerId: Long,
    var isOpened: Boolean,
    var sharedUserId: Long,
    var createdAt: Long,
    var updatedAt: Long,
    var inviteHash: String?,
    var inviteExpiresAt: Long?,
) : Parcelable {
    /**
     * Booleans are written as 1 or 0; the reader maps any non-zero value to true.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeLong(ownerId)
        out.writeInt(if (isOpened) 1 else 0)
        out.writeLong(sharedUserId)
        out.writeLong(createdAt)
        out.writeLong(updatedAt)
        // The nullable hash is written directly, and readString returns null for it on the way
        // back.
        out.writeString(inviteHash)

        // Copied to a local because a mutable property cannot be smart-cast; the copy lets the
        // null check guarantee a non-null Long for writeLong.
        val expiresAt = inviteExpiresAt
        // writeLong has no null form, so a flag of 0 marks absence and 1 means a long follows.
        if (expiresAt == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(expiresAt)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FamilyItem> = object : Parcelable.Creator<FamilyItem> {
            override fun createFromParcel(parcel: Parcel) = FamilyItem(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong()
            )

            override fun newArray(size: Int): Array<FamilyItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
