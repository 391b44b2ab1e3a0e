/*
 * Rebuilds FileItem from a Parcel for Android's Parcelable mechanism. It reads each value in
 * exactly the order FileItem.writeToParcel writes them.
 */
package com.evsatro.cloudikefiles.core.dto

import android.os.Parcel
import android.os.Parcelable

internal class FileItemCreator : Parcelable.Creator<FileItem> {
    override fun createFromParcel(parcel: Parcel) = createItem(parcel)
    override fun newArray(size: Int) = createArray(size)
    /**
     * Enums are restored with valueOf on the stored name, which throws IllegalArgumentException
     * for an unknown name. Any value read out of order shifts every later field.
     */
    fun createItem(parcel: Parcel) = FileItem(
        path = parcel.readString(),
        name = parcel.readString(),
        isDirectory = parcel.readInt() != 0,
        iconType = FileItem.IconType.valueOf(parcel.readString()),
        thumbSmallUrl = parcel.readString(),
        thumbMediumUrl = parcel.readString(),
        previewUrl = parcel.readString(),
        size = parcel.readLong(),
        createdAt = parcel.readLong(),
        modifiedAt = parcel.readLong(),
        version = parcel.readLong(),
        offlineStatus = FileItem.OfflineStatus.valueOf(parcel.readString()),
        localPath = parcel.readString(),
        publicHash = parcel.readString(),
        publicHashCreatedAt = parcel.readLong(),
        mimeType = parcel.readString(),
        operation = parcel.readSerializable() as OperationBase?,
        cachePath = parcel.readString(),
    )
    /**
     * Returns an array of nulls of the requested size.
     */
    fun createArray(size: Int) = arrayOfNulls<FileItem?>(size)
}
