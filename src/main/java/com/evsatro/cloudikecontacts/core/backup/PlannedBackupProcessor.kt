/*
 * Works out when the next automatic contacts backup is due: the last local backup time plus the
 * interval of the stored frequency. checkNeedBackup starts a backup at once when that moment has
 * passed, and restoreBackupSchedule only republishes a future date. scheduleNextBackup, called
 * after each backup, enqueues a WorkManager job in local-only mode. All three return early for
 * frequency NONE, and they publish a competition-denied error instead of a date unless the
 * competition status is GRANTED. Results go to a BehaviorSubject as NextBackupDate values, where a
 * date of 0 means no backup is planned.
 */
package com.evsatro.cloudikecontacts.core.backup

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evsatro.cloudikecontacts.core.CompetitionDeniedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatus
import com.evsatro.logging.Logger
import io.reactivex.subjects.BehaviorSubject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class PlannedBackupProcessor {

    /**
     * MONTHLY is four weeks, or 28 days, not a calendar month; the 0 interval of NONE means
     * backups are switched off.
     */
    enum class BackupFrequency(val intervalMillis: Long) {
        NONE(0),
        DAILY(24 * 3600 * 1000L),
        WEEKLY(7 * 24 * 3600 * 1000L),
        MONTHLY(4 * 7 * 24 * 3600 * 1000L);

        companion object Lookup {
            /**
             * Requires an exact match against the stored millis; any other stored value throws
             * instead of falling back to a default.
             */
            fun fromIntervalMillis(intervalMillis: Long): BackupFrequency {
                return values().find { it.intervalMillis == intervalMillis }
                    ?: throw RuntimeException("Undefined frequency: $intervalMillis")
            }
        }
    }

    sealed class NextBackupDate {
        data class Date(private val value: Long) : NextBackupDate()
        data class Error(private val throwable: Throwable) : NextBackupDate()
    }

    /**
     * Backed entirely by prefs, so each read parses the stored interval and each write persists it
     * before rescheduling.
     */
    var backupFrequency: BackupFrequency
        get() = BackupFrequency.Lookup.fromIntervalMillis(ContactManager.prefs.backupFrequency)
        set(value) {
            val oldValue = backupFrequency
            // Setting the same frequency again is a no-op, so it triggers no backup or reschedule.
            if (value == oldValue) return
            Logger.getDefaultLogger().info(TAG, "backupFrequency changed: $oldValue -> $value")
            ContactManager.prefs.backupFrequency = value.intervalMillis
            onBackupFrequencyChanged(value)
        }

    fun checkNeedBackup() {
        val frequency = backupFrequency
        if (frequency == BackupFrequency.NONE) return
        val compStatus = ContactManager.competitionAnalyzer.status.value
        if (compStatus != CompetitionStatus.GRANTED) {
            Logger.getDefaultLogger().info(TAG, "checkNeedBackup> break. Competition: $compStatus")
            emitCompetitionDenied()
            return
        }
        // For example, a last backup at 1,000,000 ms with DAILY gives 1,000,000 + 86,400,000 =
        // 87,400,000. A backup runs only if the current time is already past that; an equal time
        // does not count as due.
        val nextBackupDate = ContactManager.prefs.lastBackupLocalDate + frequency.intervalMillis
        if (nextBackupDate < System.currentTimeMillis()) {
            Logger.getDefaultLogger().info(TAG, "checkNeedBackup> perform backup")
            ContactManager.backupProcessor.backupNow()
        } else {
            emitNextBackupDate(nextBackupDate)
        }
    }

    fun restoreBackupSchedule() {
        val frequency = backupFrequency
        if (frequency == BackupFrequency.NONE) return
        val compStatus = ContactManager.competitionAnalyzer.status.value
        if (compStatus != CompetitionStatus.GRANTED) {
            emitCompetitionDenied()
            return
        }
        val nextBackupDate = ContactManager.prefs.lastBackupLocalDate + frequency.intervalMillis
        // Only a future date is published; an overdue one is left to checkNeedBackup, because this
        // method never starts a backup.
        if (nextBackupDate > System.currentTimeMillis()) {
            emitNextBackupDate(nextBackupDate)
        }
    }

    fun scheduleNextBackup() {
        val frequency = backupFrequency
        if (frequency == BackupFrequency.NONE) return
        val compStatus = ContactManager.competitionAnalyzer.status.value
        if (compStatus != CompetitionStatus.GRANTED) {
            Logger.getDefaultLogger().info(TAG, "scheduleNextBackup> break. Competition: $compStatus")
            emitCompetitionDenied()
            return
        }
        val nextBackupDate = ContactManager.prefs.lastBackupLocalDate + frequency.intervalMillis
        // Only local-only mode gets a background job; in every other mode, just the computed date
        // is published.
        if (ContactManager.isLocalOnly) {
            cancelPlannedWork()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Negative when the backup is already overdue, because the computed time then lies in
            // the past.
            val delay = nextBackupDate - System.currentTimeMillis()
            val request = OneTimeWorkRequest.Builder(PlannedBackupWorker::class.java)
                .setConstraints(constraints)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE keeps at most one pending job under this unique name, so a new schedule
            // supersedes the previous one.
            WorkManager.getInstance(ContactManager.context)
                .enqueueUniqueWork(
                    WORK_TAG_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request,
                )
            emitNextBackupDate(nextBackupDate)
            Logger.getDefaultLogger().info(TAG,
                "scheduleNextBackup> frequency: $frequency, atTime: ${
                    dateFormatter.format(
                        Date(nextBackupDate)
                    )
                }"
            )
        } else {
            emitNextBackupDate(nextBackupDate)
        }
    }

    fun onLogout() {
        Logger.getDefaultLogger().info(TAG, "Logging out")
        cancelPlannedWork()
        emitNextBackupDate(0)
    }

    private fun onBackupFrequencyChanged(frequency: BackupFrequency) {
        if (frequency == BackupFrequency.NONE) {
            cancelPlannedWork()
            emitNextBackupDate(0)
            return
        }
        val lastBackupDate = ContactManager.prefs.lastBackupLocalDate
        // A stored last backup time of 0 or less counts as never backed up, which forces an
        // immediate first backup.
        if (lastBackupDate > 0) {
            if (lastBackupDate + frequency.intervalMillis < System.currentTimeMillis()) {
                Logger.getDefaultLogger().info(TAG, "backupFrequencyChanged> force perform backup")
                ContactManager.backupProcessor.backupNow()
            } else {
                scheduleNextBackup()
            }
        } else {
            Logger.getDefaultLogger().info(TAG, "backupFrequencyChanged> perform first backup")
            ContactManager.backupProcessor.backupNow()
        }
    }

    private fun cancelPlannedWork() {
        // Mirrors scheduleNextBackup, which enqueues work only in local-only mode.
        if (!ContactManager.isLocalOnly) return
        WorkManager.getInstance(ContactManager.context)
            .cancelUniqueWork(WORK_TAG_NAME)
    }

    private fun emitNextBackupDate(time: Long) {
        // A zero time is logged as "0" rather than formatted as the epoch.
        val log = if (time > 0) dateFormatter.format(Date(time)) else "0"
        Logger.getDefaultLogger().info(TAG, "nextBackupDateChanged> $log")
        nextBackupDateSubject.onNext(NextBackupDate.Date(time))
    }

    private fun emitCompetitionDenied() {
        nextBackupDateSubject.onNext(NextBackupDate.Error(CompetitionDeniedException()))
    }

    /**
     * Starts at date 0, so subscribers see "nothing planned" before any schedule is computed.
     */
    private val nextBackupDateSubject = BehaviorSubject.createDefault<NextBackupDate>(
        NextBackupDate.Date(0L)
    )

    private val dateFormatter = SimpleDateFormat("dd.MM.yyyy, HH:mm:ss")

    companion object {
        private const val TAG = "CnPlannedBackupProc"
        private const val WORK_TAG_NAME = "com.evsatro.cloudikecontacts.PlannedBackupWork"
    }
}
