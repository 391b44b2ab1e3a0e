/*
 * Carries a user's account record, in which only the quota and storage sizes are public, and
 * writes all sixteen fields into an Android parcel. writeToParcel and the CREATOR rely only on
 * position: each value is written and then read back in the same sequence, with no tags.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class UserItem(
    private val id: Long,
    private val name: String,
    private val role: String,
    private val createdAt: Long,
    private val updatedAt: Long,
    private val language: String,
    private val timeZone: String,
    private val region: String,
    private val isActive: Boolean,
    private val lastLoginAt: Long,
    private val lastActivityAt: Long,
    private val deletedAt: Long,
    private val contentDeletedAt: Long,
    private val tenantId: Long,
    val quotaSize: Long,
    val storageSize: Long,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(name)
        writeString(role)
        writeLong(createdAt)
        writeLong(updatedAt)
        writeString(language)
        writeString(timeZone)
        writeString(region)
        // The Boolean is stored as an int, 1 for true and 0 for false, and reading treats any
        // nonzero value as true.
        writeInt((if (isActive) 1 else 0))
        writeLong(lastLoginAt)
        writeLong(lastActivityAt)
        writeLong(deletedAt)
        writeLong(contentDeletedAt)
        writeLong(tenantId)
        writeLong(quotaSize)
        writeLong(storageSize)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserItem> = object : Parcelable.Creator<UserItem> {
            // Arguments are evaluated left to right, so each read lines up with the write at the
            // same position. A new field must go at the same spot in both places, or every later
            // value shifts. Each !! asserts that a string is present, which holds for values
            // written from the non-null properties.
            override fun createFromParcel(source: Parcel): UserItem = UserItem(
                source.readLong(),
                source.readString()!!,
                source.readString()!!,
                source.readLong(),
                source.readLong(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                (source.readInt() != 0),
                source.readLong(),
                source.readLong(),
                source.readLong(),
                source.readLong(),
                source.readLong(),
                source.readLong(),
                source.readLong()
            )

            override fun newArray(size: Int): Array<UserItem?> = arrayOfNulls(size)
        }
    }
}
