/*
 * Shared pool with no core threads, no practical thread limit and a SynchronousQueue that holds no
 * tasks. Each submission therefore runs on an idle thread or a newly created one, and threads idle
 * for 60 seconds exit.
 */
package com.evsatro.cloudikephotos.util

import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object PhotoThreadPool {
    val executor: ThreadPoolExecutor

    init {
        val timeout = 60L
        val timeUnit = TimeUnit.SECONDS
        val queue: BlockingQueue<Runnable> = SynchronousQueue()
        val factory = Executors.defaultThreadFactory()
        val threadFactory = PhotoMapThreadFactory(factory)
        executor = ThreadPoolExecutor(0, Int.MAX_VALUE, timeout, timeUnit, queue, threadFactory)
    }
}
