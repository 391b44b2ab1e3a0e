/*
 * Holds the tab screen's state in a ViewModel so it outlives activity recreation. That state
 * covers the pending nested navigation, the current paths, scroll positions per path, and
 * tab-reselection events.
 */
package com.evsatro.evsatro.ui

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.evsatro.evsatro.ui.utils.ScrollInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class NavActivityVM : ViewModel() {
    var selectedPage = 0
    var pendingTabId = 0
    var pendingArgs: Bundle? = null

    var scrollInfo = ScrollInfo(0, 0)

    var filesPath = "/"
    var selectPath = "/"

    val filesScrollPositions = mutableMapOf<String, ScrollInfo>()
    val selectScrollPositions = mutableMapOf<String, ScrollInfo>()

    /**
     * With the default settings there is no replay, so a reselection emitted while nothing
     * collects is lost.
     */
    private val tabEvents = MutableSharedFlow<NavTab>()
    val tabFlow: SharedFlow<NavTab> = tabEvents.asSharedFlow()

    fun postReselectedTab(tab: NavTab) = viewModelScope.launch {
        tabEvents.emit(tab)
    }

    /**
     * The pending target is applied once and then cleared, so later calls do nothing. A value of 0
     * means nothing is pending.
     */
    fun applyPendingNavigation(navController: NavController) {
        if (pendingTabId == 0) return
        navController.navigate(pendingTabId, pendingArgs)
        pendingArgs = null
        pendingTabId = 0
    }
}
