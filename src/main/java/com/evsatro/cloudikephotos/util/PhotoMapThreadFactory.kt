/*
 * Passes each thread request to the wrapped factory unchanged. Before that, it logs
 * PhotoThreadPool's current pool size, a count that does not yet include the thread being created.
 */
package com.evsatro.cloudikephotos.util

import com.evsatro.logging.Logger
import java.util.concurrent.ThreadFactory

internal class PhotoMapThreadFactory(private val defaultThreadFactory: ThreadFactory) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        Logger.getDefaultLogger().info(TAG, "Pool size: ${PhotoThreadPool.executor.poolSize} + 1 new")
        return defaultThreadFactory.newThread(runnable)
    }

    companion object {
        private const val TAG = "PhMapThreadFactory"
    }
}
