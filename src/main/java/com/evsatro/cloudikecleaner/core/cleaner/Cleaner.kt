/*
 * Contract for a cleaner: it exposes its current state and type, runs an analysis, and cleans a
 * list of items it is given.
 */
package com.evsatro.cloudikecleaner.core.cleaner

import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import kotlinx.coroutines.flow.StateFlow

interface Cleaner {
    val state: StateFlow<CleanerState>
    val type: CleanerType

    suspend fun analyze(forcibly: Boolean)
    suspend fun <T: CleanableItem>clean(items: List<T>)
}
