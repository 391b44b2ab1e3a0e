/*
 * Holds the single required file item argument of the download screen. It reads the item from a
 * Bundle and writes it back under the key fileItem.
 */
package com.evsatro.evsatro.ui.files.download

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.evsatro.cloudikefiles.core.dto.FileItem
import java.io.Serializable

data class DownloadFragmentArgs(
  val fileItem: FileItem
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a type implementing both is stored as Parcelable. A type
    // implementing neither cannot be bundled and throws.
    if (Parcelable::class.java.isAssignableFrom(FileItem::class.java)) {
      result.putParcelable("fileItem", this.fileItem as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(FileItem::class.java)) {
      result.putSerializable("fileItem", this.fileItem as Serializable)
    } else {
      throw UnsupportedOperationException(FileItem::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): DownloadFragmentArgs {
      // Uses this class's loader so the bundled FileItem can be rebuilt when it is read back.
      bundle.setClassLoader(DownloadFragmentArgs::class.java.classLoader)
      val __fileItem : FileItem?
      if (bundle.containsKey("fileItem")) {
        if (Parcelable::class.java.isAssignableFrom(FileItem::class.java) ||
            Serializable::class.java.isAssignableFrom(FileItem::class.java)) {
          __fileItem = bundle.get("fileItem") as FileItem?
        } else {
          throw UnsupportedOperationException(FileItem::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A missing key and a stored null both end in IllegalArgumentException, so the screen
        // always gets a non-null item.
        if (__fileItem == null) {
          throw IllegalArgumentException("Argument \"fileItem\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileItem\" is missing and does not have an android:defaultValue")
      }
      return DownloadFragmentArgs(__fileItem)
    }
  }
}
