/*
 * Stages a cleaner can report: Idle, analysis running, analysis done, cleaning running, and
 * cleaning done.
 */
package com.evsatro.cloudikecleaner.core.cleaner

import com.evsatro.cloudikecleaner.core.data.items.CleanableItem

sealed class CleanerState {
    object Idle: CleanerState()
    /**
     * The running stages carry counters that default to zero item count and zero size.
     */
    data class Analyzing(
        val itemCount: Int = 0,
        val size: Long = 0L
    ): CleanerState()
    /**
     * The finished stages carry the item list and an optional error that defaults to null.
     */
    data class Analyzed<T: CleanableItem>(
        val items: List<T>,
        val error: Throwable? = null
    ): CleanerState()
    data class Cleaning(
        val itemCount: Int = 0,
        val size: Long = 0L
    ): CleanerState()
    data class Cleaned<T: CleanableItem>(
        val items: List<T>,
        val error: Throwable? = null
    ): CleanerState()
}
