/*
 * Describes a bucket by id, path, name and an enabled switch, and parcels these four values in
 * declaration order, with CREATOR reading them back the same way.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class BucketItem(
    val id: String,
    val path: String,
    val name: String,
    val isEnabled: Boolean
) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(path)
        out.writeString(name)
        // The boolean travels as 1 or 0; createFromParcel maps any non-zero value back to true.
        out.writeInt(if (isEnabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BucketItem> = object : Parcelable.Creator<BucketItem> {
            // Reads in the same order writeToParcel writes; the non-null assertions hold because
            // all three strings are non-null.
            override fun createFromParcel(parcel: Parcel) = BucketItem(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<BucketItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
