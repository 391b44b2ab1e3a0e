/*
 * Collects every condition that can pause upload (analyzer reason lists, backend, gallery scan,
 * cloud storage, token, certificate pinning, storage permission, auto-upload setting and logout)
 * and rebuilds an UploadStatus whenever one of them changes. Two combineLatest pipelines run on
 * one dedicated handler thread. The first publishes the status and also starts or stops the
 * regular and forced uploaders. The second only publishes it. A timer set by scheduleUpload later
 * feeds the first pipeline, and a token-expired or logging-out status cancels that timer.
 */
package com.evsatro.cloudikephotos.core.upload.controller

import android.content.Context
import android.os.HandlerThread
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaScanner
import com.evsatro.cloudikephotos.core.upload.UploadConfig
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.core.upload.competition.CompetitionAnalyzer
import com.evsatro.cloudikephotos.core.upload.competition.IntegrationCompetitionAnalyzer
import com.evsatro.cloudikephotos.core.upload.competition.StandaloneCompetitionAnalyzer
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Construction starts the thread and subscribes both pipelines at once, so PhotoManager's
 * uploadManager and database must already be usable when an instance is created.
 */
class UploadController(context: Context) {
    private val appContext = context

    /**
     * Public inputs that callers update with onNext; a rebuild reads each subject's current value
     * rather than the emitted one.
     */
    val backendReady = BehaviorSubject.createDefault(false)
    val scanStatus = BehaviorSubject.createDefault(ScanStatus.createInitial())
    val localGalleryFirstChunkRead = BehaviorSubject.createDefault(false)
    val lowCloudStorage = BehaviorSubject.createDefault(false)
    val tokenExpired = BehaviorSubject.createDefault(false)
    val certPinningFailed = BehaviorSubject.createDefault(false)
    /**
     * Seeded once from the context at construction; refreshStoragePermission is the only shown way
     * to update it afterwards.
     */
    private val storagePermissionGranted =
            BehaviorSubject.createDefault(LocalMediaScanner.hasStoragePermission(context))
    /**
     * Emitting Unit here forces a rebuild and an uploader start/stop decision even when nothing
     * else changed.
     */
    val refreshRequests = BehaviorSubject.createDefault(Unit)

    private val connectionReasons = BatteryAnalyzer(context)
    private val accountReasons = ConnectAnalyzer(context)
    /**
     * The analyzer is chosen once from PhotoManager.competitionMode, so a later mode change does
     * not replace it.
     */
    private val uploadReasons: CompetitionAnalyzer = if (PhotoManager.competitionMode ==
            PhotoManager.CompetitionMode.INTEGRATION) {
        IntegrationCompetitionAnalyzer(context)
    } else {
        StandaloneCompetitionAnalyzer(context)
    }
    private val pushUploadTrigger = BehaviorSubject.createDefault(Unit)

    private val uploadTrigger = BehaviorSubject.createDefault(Unit)
    /**
     * Zero means no timer is pending; otherwise it holds the epoch millisecond of the pending
     * trigger. The object also serves as the lock guarding both itself and triggerDisposable.
     */
    private val scheduledTimestamp = AtomicLong(0)
    private var triggerDisposable: Disposable? = null

    private val disposables = CompositeDisposable()
    /**
     * Subscription, combination, applyStatus and disposal all run on this thread's looper, so
     * status rebuilds, including their database counts, run one at a time.
     */
    private val handlerThread: HandlerThread = UploadThread("UploadController-background")
    private val looperScheduler: Scheduler

    init {
        // A HandlerThread has no looper until it is started, so start must come before the
        // scheduler is created.
        handlerThread.start()
        looperScheduler = AndroidSchedulers.from(handlerThread.looper)

        // Changes of these sources also push the upload manager; the others only publish the status
        val pushTriggers = listOf(
                scanStatus.map(::onScanStatus),
                backendReady.map(::onBackendReady),
                localGalleryFirstChunkRead.distinctUntilChanged()
                        .map(::onLocalGalleryChunkRead),
                lowCloudStorage.distinctUntilChanged().map(::onLowCloudStorage),
                tokenExpired.map(::onTokenExpired),
                certPinningFailed.map(::onCertPinningFailed),
                refreshRequests,
                connectionReasons.reasons.map(::onConnectionReasons),
                accountReasons.reasons.map(::onAccountReasons),
                uploadReasons.reasons.map(::onUploadReasons),
                pushUploadTrigger,
                PhotoManager.uploadManager.configObservable
                        .map(::onUploadConfig),
                PhotoManager.loggingOut.map(::onLoggingOut),
                getDatabase().photoAttrDao().observeBuckets().map { onDatabaseReasons(listOf()) },
                uploadTrigger
        )

        // A permission change or a new upload count only republishes the status and never starts
        // or stops an uploader.
        val nonPushTriggers = listOf(
                storagePermissionGranted.distinctUntilChanged().map(::onStoragePermissionChanged),
                getDatabase().uploadDao().observeCount().distinctUntilChanged()
                        .map(::onUploadCountChanged)
        )

        // combineLatest stays silent until every source has emitted once, then fires on any
        // change. The combined value is discarded because applyStatus reads the current state
        // itself.
        Observable.combineLatest(pushTriggers, ::onCombinedPushTrigger)
                .subscribeOn(looperScheduler)
                .observeOn(looperScheduler)
                .unsubscribeOn(looperScheduler)
                .subscribe { applyStatus(true) }
                .addTo(disposables)

        Observable.combineLatest(nonPushTriggers, ::onCombinedNonPushTrigger)
                .subscribeOn(looperScheduler)
                .observeOn(looperScheduler)
                .unsubscribeOn(looperScheduler)
                .subscribe { applyStatus(false) }
                .addTo(disposables)
    }

    private fun onScanStatus(status: ScanStatus) {
    }

    private fun onBackendReady(value: Boolean) {

    }

    private fun onLocalGalleryChunkRead(hasChunk: Boolean) {
    }

    private fun onLowCloudStorage(lowCloudStorage: Boolean) {

    }

    private fun onTokenExpired(value: Boolean) {

    }

    private fun onCertPinningFailed(value: Boolean) {

    }

    private fun onConnectionReasons(value: List<UploadStatus.Reason>) {
    }

    private fun onAccountReasons(value: List<UploadStatus.Reason>) {
    }

    private fun onUploadReasons(value: List<UploadStatus.Reason>) {
    }

    private fun onDatabaseReasons(value: List<UploadStatus.Reason>) {

    }

    private fun onUploadConfig(config: UploadConfig) {
    }

    private fun onLoggingOut(value: Boolean) {

    }

    private fun onStoragePermissionChanged(granted: Boolean) {
    }

    private fun onUploadCountChanged(count: Int) {
    }

    private fun onCombinedPushTrigger(values: Array<Any>) {
    }

    private fun onCombinedNonPushTrigger(values: Array<Any>) {

    }

    /**
     * Example: reasons [AUTO_UPLOAD_DISABLED] hit the soft list but not the hard list, so the
     * regular uploader stops and the force uploader starts. Reasons [LOW_CLOUD_STORAGE] do the
     * opposite. The status is stored even when pushAvailable is false.
     */
    private fun applyStatus(pushAvailable: Boolean) {
        val status = buildStatus()
        PhotoManager.uploadManager.uploadStatus = status
        if (pushAvailable) {
            if (status.reasons.intersect(softBlockingReasons).isEmpty()) {
                PhotoManager.uploadManager.startUploader()
            } else {
                PhotoManager.uploadManager.stopUploader()
            }
            if (status.reasons.intersect(hardBlockingReasons).isEmpty()) {
                PhotoManager.uploadManager.startForceUploader()
            } else {
                PhotoManager.uploadManager.stopForceUploader()
            }
        }
        // Logging out or an expired token drops any pending scheduled trigger and resets the slot
        // to zero, so a new scheduleUpload call is accepted later.
        if (status.reasons.intersect(
                        listOf(UploadStatus.Reason.LOGGING_OUT, UploadStatus.Reason.TOKEN_EXPIRED)
                ).isNotEmpty()
        ) {
            synchronized(scheduledTimestamp) {
                triggerDisposable?.dispose()
                scheduledTimestamp.set(0)
            }
        }
    }

    /**
     * Reasons are gathered from the three analyzers first, in that order, then from the flags. An
     * empty list yields UPLOADING and anything else yields PAUSED.
     */
    private fun buildStatus(): UploadStatus {
        val reasons = mutableListOf<UploadStatus.Reason>()
        connectionReasons.reasons.value?.let {
            if (it.isNotEmpty()) reasons.addAll(it)
        }
        accountReasons.reasons.value?.let {
            if (it.isNotEmpty()) reasons.addAll(it)
        }
        uploadReasons.reasons.value?.let {
            if (it.isNotEmpty()) reasons.addAll(it)
        }
        // A null backend value does not pause, because only false does. A null gallery flag does
        // pause, because anything but true counts as not read.
        if (backendReady.value == false) reasons += UploadStatus.Reason.BACKEND_NOT_READ
        if (localGalleryFirstChunkRead.value != true) reasons += UploadStatus.Reason.LOCAL_GALLERY_1ST_CHUNK_NOT_READ
        if (lowCloudStorage.value == true) reasons += UploadStatus.Reason.LOW_CLOUD_STORAGE
        if (tokenExpired.value == true) reasons += UploadStatus.Reason.TOKEN_EXPIRED
        if (certPinningFailed.value == true) reasons += UploadStatus.Reason.CERT_PINNING_FAILED
        if (storagePermissionGranted.value == false) reasons += UploadStatus.Reason.STORAGE_PERMISSION_NOT_GRANTED

        if (!PhotoManager.uploadManager.config.autoUploadEnabled) reasons += UploadStatus.Reason.AUTO_UPLOAD_DISABLED
        if (PhotoManager.loggingOut.value == true) reasons += UploadStatus.Reason.LOGGING_OUT

        // Pending uploads are counted only for these media-type names, so with video upload off,
        // queued videos are left out of the second count.
        val bids = if (PhotoManager.uploadManager.config.videoUploadEnabled) listOf(
                PhotoAttrEntity.MediaType.PHOTO.name,
                PhotoAttrEntity.MediaType.VIDEO.name
        ) else listOf(
                PhotoAttrEntity.MediaType.PHOTO.name
        )

        val familyDao = getDatabase().uploadDao()
        val status = UploadStatus(
                if (reasons.isEmpty()) UploadStatus.Status.UPLOADING else UploadStatus.Status.PAUSED,
                reasons, familyDao.countAll(),
                familyDao.countByBackendIds(bids)
        )
        Logger.getDefaultLogger().info(TAG, "Status: $status")
        return status
    }

    /**
     * Keeps only the earliest future trigger. Example: with 5000 pending, a call with 4000
     * replaces it and restarts the timer, while a call with 6000 is discarded. The timestamp is in
     * epoch milliseconds. A time not after now throws IllegalArgumentException.
     */
    fun scheduleUpload(timestamp: Long) {
        synchronized(scheduledTimestamp) {
            val now = System.currentTimeMillis()
            require(timestamp > now) {
                "Timestamp $timestamp is less or equal to current time $now"
            }

            // The check, the replacement of the disposable and the set happen under one lock, so
            // two callers cannot both install timers.
            if (scheduledTimestamp.get() == 0L || timestamp < scheduledTimestamp.get()) {
                scheduledTimestamp.set(timestamp)
                triggerDisposable?.dispose()
                val delay = timestamp - now
                // Observable.timer emits on RxJava's computation scheduler. The pipeline then
                // moves the resulting uploadTrigger emission onto the handler thread.
                triggerDisposable = Observable.timer(delay, TimeUnit.MILLISECONDS)
                        .subscribe { onScheduledUpload(it) }
                Logger.getDefaultLogger().info(TAG,
                        "Upload trigger set to $timestamp (delay is $delay)")
            } else {
                Logger.getDefaultLogger().info(TAG,
                        "Retry trigger already set to $scheduledTimestamp. New timestamp is $timestamp which is " +
                                "greater or equal to current one. Discarding.")
            }
        }
    }

    /**
     * The upload is pushed through uploadTrigger, which belongs to the push set, so the rebuild
     * and the uploader decision happen in the first pipeline.
     */
    private fun onScheduledUpload(@Suppress("UNUSED_PARAMETER") ignored: Any) {
        Logger.getDefaultLogger().info(TAG, "Upload trigger is pushing the upload (was set to $scheduledTimestamp)")
        uploadTrigger.onNext(Unit)
        // The slot is cleared only after the push, so a later scheduleUpload accepts any future
        // time again.
        synchronized(scheduledTimestamp) { scheduledTimestamp.set(0) }
    }

    /**
     * Re-reads the permission and returns it. Because of distinctUntilChanged, the status is
     * rebuilt only if the value actually differs from the last one.
     */
    fun refreshStoragePermission(): Boolean {
        val hasPermission = LocalMediaScanner.hasStoragePermission(appContext)
        storagePermissionGranted.onNext(hasPermission)
        return hasPermission
    }

    /**
     * Every database access here goes through this call with the same false argument.
     */
    private fun getDatabase(): PhotoDatabase = PhotoManager.getDatabase(false)

    /**
     * A HandlerThread that logs when its loop starts and when quitSafely is called.
     */
    private class UploadThread(name: String) : HandlerThread(name) {
        override fun run() {
            Logger.getDefaultLogger().debug(TAG, "Thread $name started")
            super.run()
        }

        override fun quitSafely(): Boolean {
            val result = super.quitSafely()
            Logger.getDefaultLogger().debug(TAG, "Thread $name finishing")
            return result
        }
    }

    companion object {
        private const val TAG = "PhUploadCtrl"

        /**
         * Any of these reasons stops the force uploader. Any other reason still lets it run.
         */
        private val hardBlockingReasons = listOf(
                UploadStatus.Reason.BACKEND_NOT_READ,
                UploadStatus.Reason.ANOTHER_APP_INSTALLED,
                UploadStatus.Reason.STORAGE_PERMISSION_NOT_GRANTED,
                UploadStatus.Reason.NO_CONNECTION,
                UploadStatus.Reason.CONNECTION_ROAMING,
                UploadStatus.Reason.LOW_CLOUD_STORAGE,
                UploadStatus.Reason.TOKEN_EXPIRED,
                UploadStatus.Reason.CERT_PINNING_FAILED,
                UploadStatus.Reason.LOGGING_OUT
        )
        /**
         * Every reason except LOW_CLOUD_STORAGE stops the regular uploader, so low cloud storage
         * alone pauses only the force uploader.
         */
        private val softBlockingReasons = UploadStatus.Reason.values().toList().filter {
            it != UploadStatus.Reason.LOW_CLOUD_STORAGE
        }
    }
}
