/*
 * Holds upload settings as an immutable value that can be sent through a Parcel. writeToParcel and
 * CREATOR convert it field by field in one fixed order, and default supplies a config with every
 * feature switched off.
 */
package com.evsatro.cloudikephotos.core.upload

import android.os.Parcel
import android.os.Parcelable

data class UploadConfig(
    val autoUploadEnabled: Boolean,
    val threeGUploadEnabled: Boolean,
    val isRoamingUploadEnabled: Boolean,
    val minBatteryLevel: Float,
    val videoUploadEnabled: Boolean,
    val videoUploadPriority: Float,
    val maxRetryCount: Int,
) : Parcelable {
    override fun describeContents(): Int = 0
    /**
     * The write order must match the read order in createFromParcel exactly. Booleans are stored
     * as 1 or 0 because the values are written with writeInt.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (autoUploadEnabled) 1 else 0)
        out.writeInt(if (threeGUploadEnabled) 1 else 0)
        out.writeInt(if (isRoamingUploadEnabled) 1 else 0)
        out.writeFloat(minBatteryLevel)
        out.writeInt(if (videoUploadEnabled) 1 else 0)
        out.writeFloat(videoUploadPriority)
        out.writeInt(maxRetryCount)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UploadConfig> {
            // Any nonzero int reads back as true, and the fields are read in the same order they
            // were written.
            override fun createFromParcel(parcel: Parcel) = UploadConfig(
                autoUploadEnabled = parcel.readInt() != 0,
                threeGUploadEnabled = parcel.readInt() != 0,
                isRoamingUploadEnabled = parcel.readInt() != 0,
                minBatteryLevel = parcel.readFloat(),
                videoUploadEnabled = parcel.readInt() != 0,
                videoUploadPriority = parcel.readFloat(),
                maxRetryCount = parcel.readInt(),
            )

            override fun newArray(size: Int) = arrayOfNulls<UploadConfig>(size)
        }

        /**
         * This getter builds a new instance on every access. All switches are off, the battery
         * minimum is 0, video priority is 0.5 and there are zero retries.
         */
        val default: UploadConfig
            get() = UploadConfig(
                autoUploadEnabled = false,
                threeGUploadEnabled = false,
                isRoamingUploadEnabled = false,
                minBatteryLevel = 0f,
                videoUploadEnabled = false,
                videoUploadPriority = 0.5f,
                maxRetryCount = 0
            )
    }
}
