/*
 * Represents one photo or video with its backend identity, URLs, local location and upload state,
 * and can be passed between Android components as a Parcel. writeToParcel and createItem share a
 * strict field order. Nullable strings and the Uri are written directly, nullable longs go through
 * an int flag, and both enums travel by constant name and are restored with valueOf.
 * MediaType.parse is a separate, lenient way to turn text into a media type.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.evsatro.logging.Logger
import java.util.Locale

data class PhotoItem(
    val id: Long,
    val backendId: String?,
    private val userId: Long?,
    val createdAt: Long,
    private val updatedAt: Long?,
    val description: String?,
    val mediaType: MediaType,
    private val width: Int,
    private val height: Int,
    val previewUrl: String?,
    val thumbSmallUrl: String?,
    val thumbMiddleUrl: String?,
    private val size: Long,
    val localPath: String?,
    val localUri: Uri?,
    val uploadStatus: UploadStatus
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(backendId)
        // A leading int flags whether the nullable value follows
        if (userId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // For example, a userId of 42 writes 1 and then 42, while null writes only 0, so the
            // reader consumes a long only when the flag is 1.
            dest.writeLong(userId)
        }
        dest.writeLong(createdAt)
        if (updatedAt == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(updatedAt)
        }
        dest.writeString(description)
        dest.writeString(mediaType.name)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(previewUrl)
        dest.writeString(thumbSmallUrl)
        dest.writeString(thumbMiddleUrl)
        dest.writeLong(size)
        dest.writeString(localPath)
        // Uri is itself Parcelable, and createItem restores it with PhotoItem's class loader; a
        // null Uri reads back as null.
        dest.writeParcelable(localUri, flags)
        dest.writeString(uploadStatus.name)
    }

    override fun describeContents(): Int = 0

    enum class UploadStatus {
        PENDING, UPLOADING, DONE, ERROR
    }

    enum class MediaType {
        PHOTO, VIDEO;

        companion object {
            fun parse(str: String): MediaType {
                // Uppercasing with Locale.ROOT makes the match ignore case, so "video" and "Video"
                // both give VIDEO.
                val s = str.uppercase(Locale.ROOT)
                if (s == "VIDEO") {
                    return VIDEO
                }
                if (s == "PHOTO") {
                    return PHOTO
                }
                // Any other text is logged and treated as PHOTO instead of failing.
                Logger.getDefaultLogger().error("PhItem","Error converting string '$s' to media type constant")
                return PHOTO
            }
        }

    }

    companion object CREATOR : Parcelable.Creator<PhotoItem> {
        override fun createFromParcel(parcel: Parcel): PhotoItem = createItem(parcel)

        override fun newArray(size: Int): Array<PhotoItem?> = createArray(size)


        /**
         * Kotlin evaluates these named arguments top to bottom, so their order must mirror
         * writeToParcel, and each flag int is read just before its optional long.
         */
        private fun createItem(parcel: Parcel): PhotoItem {
            return PhotoItem(
                id = parcel.readLong(),
                backendId = parcel.readString(),
                userId = if (parcel.readInt() == 0) null else parcel.readLong(),
                createdAt = parcel.readLong(),
                updatedAt = if (parcel.readInt() == 0) null else parcel.readLong(),
                description = parcel.readString(),
                mediaType = MediaType.valueOf(parcel.readString()!!),
                width = parcel.readInt(),
                height = parcel.readInt(),
                previewUrl = parcel.readString(),
                thumbSmallUrl = parcel.readString(),
                thumbMiddleUrl = parcel.readString(),
                size = parcel.readLong(),
                localPath = parcel.readString(),
                localUri = parcel.readParcelable(PhotoItem::class.java.classLoader),
                uploadStatus = UploadStatus.valueOf(parcel.readString()!!)
            )
        }

        private fun createArray(size: Int): Array<PhotoItem?> {
            return arrayOfNulls(size)
        }
    }
}
