package com.evsatro.cloudikecontacts.core.tools

/**
 * Tells the long-running loaders, writers and downloaders when their job was cancelled.
 */
interface InterruptionController {
    fun isInterrupted(): Boolean
}
