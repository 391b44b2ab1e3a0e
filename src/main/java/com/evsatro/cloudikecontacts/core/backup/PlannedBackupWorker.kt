/*
 * Runs a planned backup as a WorkManager job. doWork asks WorkManager to retry later while
 * ContactManager is uninitialized or unprepared, or while the device is roaming with auto backup
 * disabled. It reports success without backing up when competition is not granted. Otherwise it
 * starts a backup and blocks its thread on a one-count latch, which is released by a Failed or
 * Completed state or by any backupRequests emission; an interrupt also ends the wait. onStopped
 * cancels the running backup.
 */
package com.evsatro.cloudikecontacts.core.backup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatus
import com.evsatro.cloudikecontacts.support.isRoaming
import com.evsatro.logging.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.CountDownLatch

class PlannedBackupWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Logger.getDefaultLogger().info(TAG, "started")
        if (!ContactManager.isInitialized) {
            Logger.getDefaultLogger().warn(TAG, "ContactManager instance not initialized. Worker exits.")
            return Result.retry()
        }
        if (!ContactManager.isPrepared) {
            Logger.getDefaultLogger().warn(TAG, "ContactManager instance not prepared. Worker exits.")
            return Result.retry()
        }
        if (!ContactManager.isAutoBackupEnabled && isRoaming) {
            Logger.getDefaultLogger().warn(TAG, "break, device in roaming!")
            return Result.retry()
        }
        val compStatus = ContactManager.competitionAnalyzer.status.value
        if (compStatus != CompetitionStatus.GRANTED) {
            Logger.getDefaultLogger().info(TAG, "break, competition: $compStatus")
            // Returns success rather than retry, so a denied competition does not keep the job
            // pending.
            return Result.success()
        }
        ContactManager.backupProcessor.backupNow()
        ContactManager.backupProcessor.observeState()
            .subscribe(::onBackupEvent)
            .addTo(disposables)
        // Any emission from backupRequests is treated as cancellation, and its value is ignored.
        ContactManager.backupProcessor.backupRequests
            .subscribe { onBackupCancelled() }
            .addTo(disposables)
        // WAITING
        try {
            // Blocks the worker thread; doWork returns only after the latch is released or the
            // thread is interrupted.
            latch.await()
        } catch (e: InterruptedException) {
            Logger.getDefaultLogger().error(TAG, "worker interrupted", e)
        }
        // The subscriptions exist only for the wait and are disposed before returning.
        disposables.dispose()
        Logger.getDefaultLogger().info(TAG, "finished")
        // Success is reported for failed and cancelled backups too, so WorkManager does not rerun
        // this job.
        return Result.success()
    }

    private fun onBackupEvent(state: BackupProcessor.BackupState) {
        when (state) {
            is BackupProcessor.BackupState.None,
            is BackupProcessor.BackupState.Processing,
            -> {
                return
            }
            is BackupProcessor.BackupState.Failed -> {
                latch.countDown()
            }
            is BackupProcessor.BackupState.Completed -> {
                latch.countDown()
            }
        }
    }

    private fun onBackupCancelled() {
        Logger.getDefaultLogger().info(TAG, "backup cancelled")
        // Further countDown calls after the first do nothing, because the latch count cannot drop
        // below zero.
        latch.countDown()
    }

    override fun onStopped() {
        Logger.getDefaultLogger().verbose(TAG, "onStopped")
        ContactManager.backupProcessor.cancelBackup()
        super.onStopped()
    }

    private val latch = CountDownLatch(1)

    private val disposables = CompositeDisposable()

    companion object {
        private const val TAG = "CnPlannedBackupWrk"
    }
}
