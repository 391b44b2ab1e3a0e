/*
 * Rebuilds the PDF screen's single required argument, a file item, from a navigation bundle,
 * rejecting a missing key or a null value.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.evsatro.cloudikefiles.core.dto.FileItem
import java.io.Serializable

data class PdfFragmentArgs(
    val fileItem: FileItem,
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PdfFragmentArgs {
            // Set so the bundle can unmarshal the file item with the app's classes.
            bundle.classLoader = PdfFragmentArgs::class.java.classLoader
            val __fileItem : FileItem?
            if (bundle.containsKey("fileItem")) {
                // Only Parcelable or Serializable types can be read from a bundle; otherwise
                // reading fails at once.
                if (Parcelable::class.java.isAssignableFrom(FileItem::class.java) ||
                    Serializable::class.java.isAssignableFrom(FileItem::class.java)) {
                    __fileItem = bundle.get("fileItem") as FileItem?
                } else {
                    throw UnsupportedOperationException(FileItem::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__fileItem == null) {
                    throw IllegalArgumentException("Argument \"fileItem\" is marked as non-null but was passed a null value.")
                }
            } else {
                // The argument has no default, so an absent key is an error rather than a
                // fallback.
                throw IllegalArgumentException("Required argument \"fileItem\" is missing and does not have an android:defaultValue")
            }
            return PdfFragmentArgs(__fileItem)
        }
    }
}
