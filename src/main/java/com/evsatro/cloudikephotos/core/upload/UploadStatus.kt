/*
 * Describes the upload state as UPLOADING or PAUSED, together with a list of reasons and the total
 * and remaining photo counts. It can be sent through a Parcel: enums travel as their names, and
 * the list is written with its size in front.
 */
package com.evsatro.cloudikephotos.core.upload

import android.os.Parcel
import android.os.Parcelable

data class UploadStatus(
    val status: Status,
    val reasons: List<Reason>,
    val totalPhotos: Int,
    val photosLeft: Int,
) : Parcelable {
    enum class Status { UPLOADING, PAUSED }
    enum class Reason {
        BACKEND_NOT_READ,
        LOCAL_GALLERY_1ST_CHUNK_NOT_READ,
        COMPETITION_NOT_FINISHED,
        ANOTHER_APP_INSTALLED,
        AUTO_UPLOAD_DISABLED,
        STORAGE_PERMISSION_NOT_GRANTED,
        NO_CONNECTION,
        NO_CONNECTION_WIFI,
        CONNECTION_ROAMING,
        LOW_BATTERY,
        LOW_CLOUD_STORAGE,
        TOKEN_EXPIRED,
        CERT_PINNING_FAILED,
        LOGGING_OUT
    }

    override fun describeContents() = 0

    /**
     * The reasons [NO_CONNECTION, LOW_BATTERY] are written as 2, then "NO_CONNECTION", then
     * "LOW_BATTERY". Renaming an enum constant breaks reading of parcels written under the old
     * name.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(status.name)
        out.writeInt(reasons.size)
        reasons.forEach { out.writeString(it.name) }
        out.writeInt(totalPhotos)
        out.writeInt(photosLeft)
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
     * framework looks up.
     */
    companion object CREATOR : Parcelable.Creator<UploadStatus> {
        override fun createFromParcel(parcel: Parcel): UploadStatus {
            // A null string throws at `!!`, and a name with no matching constant makes valueOf
            // throw IllegalArgumentException.
            val status = Status.valueOf(parcel.readString()!!)
            val reasonsSize = parcel.readInt()
            val reasons = ArrayList<Reason>(reasonsSize).apply {
                for (i in 0 until reasonsSize) {
                    val name = parcel.readString()
                    add(Reason.valueOf(name!!))
                }
            }
            val totalPhotos = parcel.readInt()
            val photosLeft = parcel.readInt()
            return UploadStatus(
                status,
                reasons,
                totalPhotos,
                photosLeft
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<UploadStatus>(size)
    }
}
