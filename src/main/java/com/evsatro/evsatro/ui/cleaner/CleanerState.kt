/*
 * UI-level cleaner states; Analyzed and Cleaned carry totals combined across cleaners by
 * CleanerRootVM.
 */
package com.evsatro.evsatro.ui.cleaner

sealed class CleanerState {
    object Inactive : CleanerState()
    object Analyzing : CleanerState()
    class Analyzed(val size: Long) : CleanerState()
    object Cleaning : CleanerState()
    class Cleaned(val size: Long) : CleanerState()
}
