/*
 * Runs a background job that checks its logger, PhotoManager and a set of preconditions, then
 * moves to the foreground and scans the backend and then the local gallery. It blocks until that
 * chain ends or the worker is stopped. The Rx chain signals its end through a one-shot latch that
 * doWork polls every 100 ms. Disposing the subscription in finally ends the scan on any exit from
 * the wait. After the early retry checks, every path asks PhotoManager to reschedule scans and
 * reports success.
 */
package com.evsatro.cloudikephotos.core.timeline.foreground

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaScanner
import com.evsatro.cloudikephotos.util.NetworkStateMonitor
import com.evsatro.logging.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ScanWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Counted down once by whichever terminal callback of the scan chain fires. There is one per
     * worker instance and it is never reset.
     */
    private val doneLatch = CountDownLatch(1)
    private var disposables = CompositeDisposable()

    override suspend fun doWork(): Result {
        // Logging once here probes that the logger is set up. Any exception means it is not, so
        // the worker falls back to android Log and asks for a retry.
        try {
            Logger.getDefaultLogger().info("PhScanWrk", "doWork started")
        } catch (e: Exception) {
            Log.e("PhScanWrk", "Evsatro logger not initialized. Exiting worker.")
            return Result.retry()
        }
        // The timeline calls below need an initialized PhotoManager, so the run is retried rather
        // than counted as done.
        if (!PhotoManager.isInitialized) {
            Logger.getDefaultLogger().warn("PhScanWrk", "PhotoManager instance not initialized. Worker exits.")
            return Result.retry()
        }
        val networkState = NetworkStateMonitor.currentState
        Logger.getDefaultLogger().info("PhScanWrk", "Network state: $networkState")
        val permissionGranted = LocalMediaScanner.hasStoragePermission(applicationContext)
        Logger.getDefaultLogger().info("PhScanWrk", "Permission granted: $permissionGranted")
        val preparedToWork = PhotoManager.isPrepared
        Logger.getDefaultLogger().info("PhScanWrk", "Prepared to work: $preparedToWork")
        // A null loggingOut value counts as not logging out.
        val loggingOut = PhotoManager.loggingOut.value == true
        Logger.getDefaultLogger().info("PhScanWrk", "Logging out: $loggingOut")
        // All four conditions must hold to scan. If any fails, the worker skips to rescheduling
        // and still returns success, so no retry is requested.
        if (networkState.isConnected
            && permissionGranted
            && preparedToWork
            && !loggingOut
        ) {
            // get() may yield null. The scan then still runs, just without foreground status.
            val scanNotifProvider = (PhotoManager.timeline.backgroundProvider.get())
            if (scanNotifProvider != null) {
                setForeground(ForegroundInfo(scanNotifProvider.notificationId, scanNotifProvider.notification))
            } else {
                Logger.getDefaultLogger().warn("PhScanWrk", "Scan notification provider is not set. Worker can't go foreground.")
            }
            // The local gallery scan starts only after the backend scan completes. An error in
            // either counts down the latch exactly like completion, so a failed scan still ends in
            // success.
            disposables += PhotoManager.timeline.scanBackend(false)
                .andThen(PhotoManager.timeline.scanLocalGallery())
                .subscribeBy(
                    onError = {
                        Logger.getDefaultLogger().warn("PhScanWrk", "Loading of backend and local failed", it)
                        doneLatch.countDown()
                    },
                    onComplete = {
                        Logger.getDefaultLogger().info("PhScanWrk", "Loading of backend and local is finished")
                        doneLatch.countDown()
                    },
                )
            try {
                // Polling in 100 ms steps instead of one unbounded await lets a system stop be
                // noticed within about that interval. await returns true once the latch is counted
                // down.
                while (!doneLatch.await(100, TimeUnit.MILLISECONDS)) {
                    // Breaking out leaves the scan running until the finally block disposes it.
                    if (isStopped) {
                        Logger.getDefaultLogger().warn("PhScanWrk", "Scan worker is stopped by the system")
                        break
                    }
                }
            } catch (e: CancellationException) {
                Logger.getDefaultLogger().warn("PhScanWrk", "Scan worker's coroutine is cancelled")
                e.printStackTrace()
            } catch (e: InterruptedException) {
                Logger.getDefaultLogger().warn("PhScanWrk", "Scan worker is cancelled")
                e.printStackTrace()
            } finally {
                // Runs on every exit from the wait, including stop and interruption, so the scan
                // subscription does not outlive this run.
                disposables.clear()
            }
        }
        Logger.getDefaultLogger().info("PhScanWrk", "doWork finished")
        // Reached on every path past the early retries, so the next scan is queued whether or not
        // scanning happened.
        PhotoManager.rescheduleScans()
        return Result.success()
    }

    companion object
}
