/*
 * Completes an RxJava Completable once the given executor terminates. The wait runs on a dedicated
 * thread, so subscribe never blocks. Disposing the subscription interrupts that thread, and an
 * interrupted wait also ends in onComplete.
 */
package com.evsatro.cloudikefiles.cache

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

class ExecutorCompletable(private val executor: ExecutorService) : CompletableOnSubscribe {
    private var thread: Thread? = null

    override fun subscribe(emitter: CompletableEmitter) {
        thread = Thread {
            awaitAndComplete(emitter)
        }
        // The thread is assigned before this point, so the cancellable's non-null assertion holds
        // even if disposal comes before start.
        emitter.setCancellable {
            interruptThread()
        }
        thread!!.start()
    }

    private fun awaitAndComplete(emitter: CompletableEmitter) {
        try {
            // This returns only after a shutdown request once all tasks finish, or when
            // interrupted, because the timeout is effectively unbounded.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)
            emitter.onComplete()
        } catch (e: InterruptedException) {
            emitter.onComplete()
        }
    }

    private fun interruptThread() {
        thread!!.interrupt()
    }

}
