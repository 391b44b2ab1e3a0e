/*
 * Base for cleaners: supplies a default type and a state flow that starts at Idle.
 */
package com.evsatro.cloudikecleaner.core.cleaner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class BaseCleaner: Cleaner {
    open override val type: CleanerType = CleanerType.UNKNOWN

    /**
     * Subclasses publish progress here, while state gives outside callers a read-only view of the
     * same value.
     */
    protected val mutableState = MutableStateFlow<CleanerState>(CleanerState.Idle)
    override val state: StateFlow<CleanerState> = mutableState.asStateFlow()

}
