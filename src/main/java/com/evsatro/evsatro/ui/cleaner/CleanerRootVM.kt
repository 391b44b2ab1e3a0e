/*
 * Merges the states of every cleaner in CleanerHelper.cleaners into one CleanerState flow for the
 * cleaner screens. Each cleaner's state is collected in its own viewModelScope coroutine. Any
 * single cleaner entering Analyzing or Cleaning switches the combined state at once. A combined
 * Analyzed, Cleaned or Inactive is published only after rechecking every cleaner's current value.
 */
package com.evsatro.evsatro.ui.cleaner

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState as CleanerStatus
import com.evsatro.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CleanerRootVM : ViewModel() {

    companion object

    /**
     * Shared with the screens; the root fragment dismisses it whenever it changes destination.
     */
    var dialog: AlertDialog? = null

    private val mutableState = MutableStateFlow<CleanerState>(CleanerState.Inactive)
    val state = mutableState.asStateFlow()

    init {
        CleanerHelper.cleaners.forEach { (_, cleaner) ->
            viewModelScope.launch {
                cleaner.state.collect {
                    handleCleanerState(it)
                    Logger.getDefaultLogger().info("CleanerRootVM", "${cleaner.type} cleaner state $it")
                }
            }
        }
    }


    private fun handleCleanerState(cleanerState: CleanerStatus) {
        when (cleanerState) {
            is CleanerStatus.Analyzing -> mutableState.value = CleanerState.Analyzing
            is CleanerStatus.Analyzed<*> -> {
                // Counts items: cleaners holding 3 and 5 items give Analyzed(8), while one cleaner
                // not yet Analyzed leaves the state unchanged.
                var value = 0L
                var analyzed = true
                CleanerHelper.cleaners.values.forEach { cleaner ->
                    (cleaner.state.value as? CleanerStatus.Analyzed<*>)?.items?.let {
                        value += it.size
                    } ?: run {
                        analyzed = false
                    }
                }
                if (analyzed) {
                    mutableState.value = CleanerState.Analyzed(value)
                }
            }
            is CleanerStatus.Cleaning -> mutableState.value = CleanerState.Cleaning
            is CleanerStatus.Cleaned<*> -> {
                var value = 0L
                var cleaned = true
                CleanerHelper.cleaners.values.forEach { cleaner ->
                    (cleaner.state.value as? CleanerStatus.Cleaned<*>)?.let {
                        value += it.items.sumOf { item -> item.size }
                    } ?: run {
                        // A cleaner still in Analyzed does not hold back the result: Cleaned items
                        // of size 100 and 50 beside an Analyzed cleaner give Cleaned(150).
                        if (cleaner.state.value !is CleanerStatus.Analyzed<*>) cleaned = false
                    }
                }
                if (cleaned) mutableState.value = CleanerState.Cleaned(value)
            }
            is CleanerStatus.Idle -> {
                val isIdle = CleanerHelper.cleaners.all { (_, cleaner) ->
                    cleaner.state.value is CleanerStatus.Idle
                }
                if (isIdle) mutableState.value = CleanerState.Inactive
            }
        }

    }
}
