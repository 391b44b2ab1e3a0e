/*
 * Holds total and used storage byte counts, both defaulting to zero.
 */
package com.evsatro.evsatro.ui.cleaner

data class StorageInfo(var total: Long = 0L, var used: Long = 0L)
