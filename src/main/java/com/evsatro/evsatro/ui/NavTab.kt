/*
 * A fixed set of navigation tabs, each a singleton object.
 */
package com.evsatro.evsatro.ui

sealed class NavTab {
    object Contacts : NavTab()
    object Cleaning : NavTab()
    object Files : NavTab()
    object More : NavTab()
    object Refresh : NavTab()
}
