/*
 * Holds the cleaner type passed to the select screen and rebuilds it from a navigation Bundle.
 */
package com.evsatro.evsatro.ui.cleaner.select

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import java.io.Serializable

data class CleanerSelectFragmentArgs(
    val cleanerType: CleanerType = CleanerType.UNKNOWN
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CleanerSelectFragmentArgs {
            // Sets the class loader so the stored value can be read back as a CleanerType.
            bundle.classLoader = CleanerSelectFragmentArgs::class.java.classLoader
            val __cleanerType : CleanerType
            // A missing key falls back to UNKNOWN, while a key that is present with a null value
            // is rejected with IllegalArgumentException.
            if (bundle.containsKey("cleanerType")) {
                // Passes for any Parcelable or Serializable type, enums included; any other type
                // ends in UnsupportedOperationException before the bundle is read.
                if (Parcelable::class.java.isAssignableFrom(CleanerType::class.java) ||
                    Serializable::class.java.isAssignableFrom(CleanerType::class.java)) {
                    __cleanerType = bundle.get("cleanerType") as CleanerType?
                        ?: throw IllegalArgumentException(
                            "Argument \"cleanerType\" is marked as non-null but was passed a null value."
                        )
                } else {
                    throw UnsupportedOperationException(CleanerType::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __cleanerType = CleanerType.UNKNOWN
            }
            return CleanerSelectFragmentArgs(__cleanerType)
        }
    }
}
