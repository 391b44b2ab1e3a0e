/*
 * Describes a photo's file content, that is its name, MIME type, size, checksum and an optional
 * data URL, and writes these to a Parcel in that field order, which createItem reads back the same
 * way.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class PhotoItemContent(
    private val fileName: String,
    private val mimeType: String,
    private val size: Long,
    private val checkSum: String,
    val dataUrl: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fileName)
        dest.writeString(mimeType)
        dest.writeLong(size)
        dest.writeString(checkSum)
        dest.writeString(dataUrl)
    }

    companion object CREATOR : Parcelable.Creator<PhotoItemContent> {
        override fun createFromParcel(parcel: Parcel): PhotoItemContent = createItem(parcel)

        override fun newArray(size: Int): Array<PhotoItemContent?> = createArray(size)


        /**
         * Only dataUrl is read without !!, so it alone may come back as null; the other three
         * strings must have been written non-null.
         */
        private fun createItem(parcel: Parcel): PhotoItemContent {
            return PhotoItemContent(
                fileName = parcel.readString()!!,
                mimeType = parcel.readString()!!,
                size = parcel.readLong(),
                checkSum = parcel.readString()!!,
                dataUrl = parcel.readString()
            )
        }

        /**
         * Returns an array of the requested size filled with nulls, as Parcelable.Creator.newArray
         * expects.
         */
        private fun createArray(size: Int): Array<PhotoItemContent?> {
            return arrayOfNulls(size)
        }
    }
}
