package com.evsatro.evsatro.ui

/**
 * Closed set of cases, so a when over NavTab needs no else branch.
 */
sealed class NavTab {
    object Dismiss : NavTab()
    object Cancel : NavTab()
    object Negative : NavTab()
    object Neutral : NavTab()
    object Refresh : NavTab()
}
