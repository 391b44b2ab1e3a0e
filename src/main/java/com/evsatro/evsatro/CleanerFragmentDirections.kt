/*
 * Builds the navigation action to the selectItems destination, carrying a CleanerType argument.
 * Callers get it only from the companion's selectItems, and the navigation component then reads
 * its action id and argument Bundle. Equality and hashing use only the cleaner type, so two
 * actions for the same type compare equal.
 */
package com.evsatro.evsatro

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.vestel.cloud.R
import java.io.Serializable

class CleanerFragmentDirections private constructor() {
    private class SelectItemsAction(
        private val cleanerType: CleanerType = CleanerType.UNKNOWN
    ) : NavDirections {
        override fun getActionId(): Int {
            return R.id.selectItems
        }

        override fun getArguments(): Bundle {
            val bundle = Bundle()
            // Parcelable is tried before Serializable to decide how the argument is stored; if
            // CleanerType were neither, the Bundle would come back without a cleanerType key.
            if (Parcelable::class.java.isAssignableFrom(CleanerType::class.java)) {
                bundle.putParcelable("cleanerType", this.cleanerType as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(CleanerType::class.java)) {
                bundle.putSerializable("cleanerType", this.cleanerType as Serializable)
            }
            return bundle
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            return if (other !is SelectItemsAction) {
                false
            } else {
                this.cleanerType == other.cleanerType
            }
        }

        override fun hashCode(): Int {
            return this.cleanerType.hashCode()
        }

        override fun toString(): String {
            return "SelectItems(cleanerType=${this.cleanerType})"
        }
    }

    companion object {
        /**
         * The private constructors make this the only way to create the action.
         */
        fun selectItems(cleanerType: CleanerType): NavDirections {
            return CleanerFragmentDirections.SelectItemsAction(cleanerType)
        }
    }
}
