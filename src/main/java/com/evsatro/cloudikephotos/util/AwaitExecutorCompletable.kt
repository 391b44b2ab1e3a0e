/*
 * Turns the termination of an ExecutorService into an RxJava Completable source. Each subscription
 * starts its own thread that blocks until the executor has terminated and then completes the
 * emitter. Disposing the subscription interrupts that thread, and an interrupt also ends in
 * completion rather than an error.
 */
package com.evsatro.cloudikephotos.util

import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

class AwaitExecutorCompletable(private val executor: ExecutorService) :
    CompletableOnSubscribe {
    /**
     * Reassigned on each subscribe, and the cancel action reads it when it runs, so it interrupts
     * whichever thread was stored last.
     */
    private var waitThread: Thread? = null

    override fun subscribe(emitter: CompletableEmitter) {
        waitThread = Thread {
            awaitExecutorTermination(emitter)
        }
        emitter.setCancellable {
            interruptWaitThread()
        }
        waitThread!!.start()
    }

    private fun awaitExecutorTermination(emitter: CompletableEmitter) {
        try {
            Logger.getDefaultLogger().info(TAG, "Waiting for executor termination")
            // Long.MAX_VALUE seconds waits with no practical limit, and awaitTermination only
            // returns once the executor has been shut down and its tasks have finished.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)
            emitter.onComplete()
        } catch (e: InterruptedException) {
            Logger.getDefaultLogger().error(TAG, "Interrupted during waiting for executor termination")
            emitter.onComplete()
        }
    }

    private fun interruptWaitThread() {
        waitThread!!.interrupt()
    }

    companion object {
        private const val TAG = "PhWaitExecutorOnSubs"
    }
}
