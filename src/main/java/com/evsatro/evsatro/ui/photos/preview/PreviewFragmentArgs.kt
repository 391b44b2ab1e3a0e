/*
 * Carries the preview screen's arguments through a navigation Bundle. toBundle writes each field
 * under its own key and fromBundle reads them back, so the key strings in both methods must match.
 * Object fields are stored as Parcelable or Serializable, chosen at runtime from the declared
 * class, and a class that is neither throws UnsupportedOperationException. albumItem and photoItem
 * must be present as keys but may hold null. photoPosition falls back to 0 and timelineType to
 * NOT_FILTERED.
 */
package com.evsatro.evsatro.ui.photos.preview

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.evsatro.evsatro.ui.photos.utils.TimelineType
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import java.io.Serializable

data class PreviewFragmentArgs(
    val albumItem: AlbumItem?,
    val photoItem: PhotoItem?,
    val photoPosition: Int = 0,
    val timelineType: TimelineType = TimelineType.NOT_FILTERED,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is on the declared class AlbumItem, not the value. A null albumItem is still
        // written as a null entry, so its key still exists for fromBundle.
        if (Parcelable::class.java.isAssignableFrom(AlbumItem::class.java)) {
            result.putParcelable("albumItem", albumItem as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(AlbumItem::class.java)) {
            result.putSerializable("albumItem", albumItem as Serializable?)
        } else {
            throw UnsupportedOperationException(AlbumItem::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (Parcelable::class.java.isAssignableFrom(PhotoItem::class.java)) {
            result.putParcelable("photoItem", photoItem as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(PhotoItem::class.java)) {
            result.putSerializable("photoItem", photoItem as Serializable?)
        } else {
            throw UnsupportedOperationException(PhotoItem::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putInt("photoPosition", this.photoPosition)
        // Unlike the two items, there is no else branch here. If TimelineType were neither
        // Parcelable nor Serializable, the key would be left out and fromBundle would fall back to
        // NOT_FILTERED.
        if (Parcelable::class.java.isAssignableFrom(TimelineType::class.java)) {
            result.putParcelable("timelineType", this.timelineType as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(TimelineType::class.java)) {
            result.putSerializable("timelineType", this.timelineType as Serializable?)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PreviewFragmentArgs {
            // The class loader is set before any get so that Parcelable values can be rebuilt with
            // this app's classes.
            bundle.classLoader = PreviewFragmentArgs::class.java.classLoader
            val albumItem: AlbumItem?
            if (bundle.containsKey("albumItem")) {
                if (Parcelable::class.java.isAssignableFrom(AlbumItem::class.java) ||
                    Serializable::class.java.isAssignableFrom(AlbumItem::class.java)
                ) {
                    albumItem = bundle.get("albumItem") as AlbumItem?
                } else {
                    throw UnsupportedOperationException(AlbumItem::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // Only an absent key fails. A key written with null passes and yields a null
                // albumItem, e.g. one written by toBundle with albumItem = null.
                throw IllegalArgumentException("Required argument \"albumItem\" is missing and does not have an android:defaultValue")
            }
            val photoItem: PhotoItem?
            if (bundle.containsKey("photoItem")) {
                if (Parcelable::class.java.isAssignableFrom(PhotoItem::class.java) ||
                    Serializable::class.java.isAssignableFrom(PhotoItem::class.java)
                ) {
                    photoItem = bundle.get("photoItem") as PhotoItem?
                } else {
                    throw UnsupportedOperationException(PhotoItem::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"photoItem\" is missing and does not have an android:defaultValue")
            }
            var photoPosition: Int
            // A missing key means position 0, which matches the constructor default.
            photoPosition = if (bundle.containsKey("photoPosition")) {
                bundle.getInt("photoPosition")
            } else {
                0
            }
            if (bundle.containsKey("timelineType")) {
                val timelineType: TimelineType
                if (Parcelable::class.java.isAssignableFrom(TimelineType::class.java) ||
                    Serializable::class.java.isAssignableFrom(TimelineType::class.java)
                ) {
                    // A timelineType that is present but null is rejected because the field is
                    // non-null; only a missing key takes the default.
                    timelineType = bundle.get("timelineType") as TimelineType? ?: throw IllegalArgumentException("Argument \"timelineType\" is marked as non-null but was passed a null value.")
                } else {
                    throw UnsupportedOperationException(TimelineType::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                return PreviewFragmentArgs(albumItem, photoItem, photoPosition, timelineType)
            } else {
                // Leaving the argument out lets the constructor default NOT_FILTERED apply.
                return PreviewFragmentArgs(albumItem, photoItem, photoPosition)
            }
        }
    }
}
