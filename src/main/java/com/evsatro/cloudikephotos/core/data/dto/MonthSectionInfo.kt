/*
 * Describes one month section by its timestamp and photo count, and goes into a Parcel as a long
 * followed by an int, which createItem reads back in that same order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class MonthSectionInfo(
    private val timestamp: Long,
    val photoCount: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(timestamp)
        dest.writeInt(photoCount)
    }

    companion object CREATOR : Parcelable.Creator<MonthSectionInfo> {
        override fun createFromParcel(parcel: Parcel): MonthSectionInfo = createItem(parcel)

        override fun newArray(size: Int): Array<MonthSectionInfo?> = createArray(size)


        private fun createItem(parcel: Parcel): MonthSectionInfo {
            // The timestamp is private, so after unparceling only photoCount can be read from
            // outside.
            return MonthSectionInfo(timestamp = parcel.readLong(), photoCount = parcel.readInt())
        }

        private fun createArray(size: Int): Array<MonthSectionInfo?> {
            return arrayOfNulls(size)
        }
    }
}
