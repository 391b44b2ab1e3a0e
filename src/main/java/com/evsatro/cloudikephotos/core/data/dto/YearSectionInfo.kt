/*
 * Describes one year section of a timeline as a timestamp plus its month sections, and writes it
 * to an Android parcel as the timestamp followed by the list.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class YearSectionInfo(val timestamp: Long, val monthSections: List<MonthSectionInfo>) :
    Parcelable {
    override fun describeContents() = 0

    // The list is written as its size followed by the items, without per-item null markers.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(timestamp)
        writeInt(monthSections.size)
        monthSections.forEach { it.writeToParcel(this, flags) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<YearSectionInfo> =
            object : Parcelable.Creator<YearSectionInfo> {
                override fun createFromParcel(source: Parcel): YearSectionInfo {
                    val timestamp = source.readLong()
                    // List calls the factory once for each index in order, so the MonthSectionInfo
                    // entries are read one after another following the size; a size of zero reads
                    // nothing and gives an empty list.
                    val monthSections = List(source.readInt()) {
                        MonthSectionInfo.CREATOR.createFromParcel(source)
                    }
                    return YearSectionInfo(timestamp, monthSections)
                }

                override fun newArray(size: Int): Array<YearSectionInfo?> = arrayOfNulls(size)
            }
    }
}
