/*
 * Carries an array of content URIs as navigation arguments. toBundle writes them into a Bundle
 * under the key "uris", and fromBundle reads them back. Equality, hashing and the text form all
 * work on the array's contents rather than its identity.
 */
package com.evsatro.evsatro.ui.files.select

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavArgs

class FileUploadArgs(
    val uris: Array<Uri>
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putParcelableArray("uris", this.uris)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FileUploadArgs {
            // The class loader is set before reading so that the parcelable elements can be
            // unmarshalled as Uri instances.
            bundle.classLoader = FileUploadArgs::class.java.classLoader
            if (bundle.containsKey("uris")) {
                // getParcelableArray returns Parcelable[], so each element is cast to Uri one by
                // one. A non-Uri element fails with a ClassCastException.
                val uris = bundle.getParcelableArray("uris")?.let {
                    Array(it.size) { index ->
                        it[index] as Uri
                    }
                }
                if (uris == null) {
                    throw IllegalArgumentException("Argument \"uris\" is marked as non-null but was passed a null value.")
                } else {
                    return FileUploadArgs(uris)
                }
            } else {
                throw IllegalArgumentException("Required argument \"uris\" is missing and does not have an android:defaultValue")
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if ((other == null) || (other !is FileUploadArgs)) return false
        // contentEquals compares element by element, whereas plain array equality would only
        // compare references.
        if (!uris.contentEquals(other.uris)) return false
        return true
    }

    override fun hashCode(): Int {
        return uris.contentHashCode()
    }

    override fun toString(): String {
        return "UploadToFragmentArgs(uris=${uris.contentToString()})"
    }
}
