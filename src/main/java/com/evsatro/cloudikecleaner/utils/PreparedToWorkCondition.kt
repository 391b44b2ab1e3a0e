/*
 * An atomic flag whose checkPrepared throws IllegalStateException while the flag is false.
 */
package com.evsatro.cloudikecleaner.utils

import java.util.concurrent.atomic.AtomicBoolean

class PreparedToWorkCondition(initialPrepared: Boolean) : AtomicBoolean(initialPrepared) {
    fun checkPrepared() {
        if (!get()) error("CleanerManager is not prepared for work!")
    }
}
