/*
 * Builds the navigation action from the cleaner screen to item selection, carrying the chosen
 * cleaner type as its argument.
 */
package com.evsatro.evsatro.ui.cleaner.select

import androidx.navigation.NavDirections
import com.evsatro.evsatro.CleanerFragmentDirections
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType

class CleanerSelectDirections private constructor() {
    companion object {
        fun toDirections(cleanerType: CleanerType): NavDirections =
            CleanerFragmentDirections.selectItems(cleanerType)
    }
}
