/*
 * Holds photo, video and trash counts for a timeline plus an optional cover photo, and writes them
 * to an Android parcel for transfer.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class TimelineSummary(
    val cover: PhotoItem?,
    val photoCount: Int,
    val videoCount: Int,
    private val trashCount: Int,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // A 0 or 1 flag comes before the cover, so the reader knows whether a PhotoItem follows.
        if (cover == null) {
            writeInt(0)
        } else {
            writeInt(1)
            cover.writeToParcel(this, flags)
        }
        writeInt(photoCount)
        writeInt(videoCount)
        writeInt(trashCount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimelineSummary> =
            object : Parcelable.Creator<TimelineSummary> {
                // Kotlin evaluates these arguments left to right, so the flag and cover are read
                // before the three counts, which matches the write order.
                override fun createFromParcel(source: Parcel): TimelineSummary =
                    TimelineSummary(
                        source.run { if (readInt() != 0) PhotoItem.CREATOR.createFromParcel(this) else null },
                        source.readInt(),
                        source.readInt(),
                        source.readInt(),
                    )

                override fun newArray(size: Int): Array<TimelineSummary?> = arrayOfNulls(size)
            }
    }
}
