/*
 * Keeps one shared CleanerManagerImpl, creating it on the first ensureCleanerManager call and
 * returning that same instance afterwards.
 */
package com.evsatro.cloudikecleaner.core

import android.content.Context

internal object CleanerManagerHolder {

    lateinit var cleanerManager: CleanerManager
        private set

    fun ensureCleanerManager(context: Context): CleanerManager {
        if (!::cleanerManager.isInitialized) {
            cleanerManager = (CleanerManagerImpl(context))
        }
        return cleanerManager
    }
}
