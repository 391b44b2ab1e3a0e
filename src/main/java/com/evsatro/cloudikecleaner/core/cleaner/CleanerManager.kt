/*
 * Holds a list of cleaners, its own state flow that starts at Idle, and a map of states by cleaner
 * type. It implements CleanerController.
 */
package com.evsatro.cloudikecleaner.core.cleaner

import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import javax.inject.Inject

class CleanerManager @Inject constructor(
    private val logger: Logger,
    private val preparedToWorkCondition: PreparedToWorkCondition,
): CleanerController {
    private val cleaners = mutableListOf<Cleaner>()

    private val mutableState = MutableStateFlow<CleanerState>(CleanerState.Idle)
    private val state: StateFlow<CleanerState> = mutableState.asStateFlow()

    /**
     * Keyed by CleanerType, so it keeps at most one state per type, and a later entry for a type
     * replaces the earlier one.
     */
    private val stateByType = mutableMapOf<CleanerType, CleanerState>()



    companion object {

    }

}
