/*
 * Runs photo uploads through two fixed-size worker pools, one for normal uploads driven by the
 * current config and one for forced uploads covering all media, each filled with PhotoUploadWorker
 * tasks. The start methods reset interrupted uploads in the database once per manager, then either
 * create a fresh pool or top up an existing one, and the stop methods shut the pool down at once
 * and return a Completable that waits for it to terminate. Config and status changes are pushed
 * through BehaviorSubjects only when the value differs. Forced uploads mark items in the database
 * and then wait on a ForceUploadMonitor, and the proxy upload URL is cached.
 */
package com.evsatro.cloudikephotos.core.upload

import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaScanner
import com.evsatro.cloudikephotos.core.upload.foreground.ForegroundController
import com.evsatro.cloudikephotos.core.upload.foreground.NotificationAdapter
import com.evsatro.cloudikephotos.core.upload.role.AdaptiveRoleDesignator
import com.evsatro.cloudikephotos.core.upload.role.AllMediaRoleDesignator
import com.evsatro.cloudikephotos.core.upload.role.RoleDesignator
import com.evsatro.cloudikephotos.core.upload.uploader.PhotoUploadWorker
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.util.AwaitExecutorCompletable
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class UploadManager {

    /**
     * Uploader executor and a utility class to control Uploader State
     */
    class UploadExecutor(
        private val uploaderAutoCount: AtomicInteger,
        private val force: Boolean,
        private val roleDesignator: RoleDesignator,
    ) : ThreadPoolExecutor(
        WORKER_COUNT.toInt(),
        WORKER_COUNT.toInt(),
        200L, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    ) {

        /**
         * topUpWorkers reads this as the number of workers already counted. Nothing in this class
         * changes it, but the executor itself is handed to each worker.
         */
        val executedCount = AtomicInteger(0)

        /**
         * Becomes false as soon as shutdown starts, which is how the start methods decide that the
         * executor must be replaced rather than reused.
         */
        val isAccepting: Boolean
            get() = !isShutdown && !isTerminated && !isTerminating

        fun topUpWorkers() {
            // Submits only the missing workers, e.g. with executedCount at 3 and WORKER_COUNT at 5
            // it submits 2; if executedCount is 5 or more the range is empty and nothing is
            // submitted.
            for (i in executedCount.get() until WORKER_COUNT) {
                submitWorker()
            }
        }

        fun startWorkers() {
            // Always submits WORKER_COUNT workers, whatever executedCount holds, so it is only
            // called on a newly created executor.
            for (i in 0 until WORKER_COUNT) {
                submitWorker()
            }
        }

        private fun submitWorker() {
            // Skipping submission on a shutting-down executor avoids the
            // RejectedExecutionException that execute would throw under the default policy.
            if (isAccepting) {
                // The shared counter gives each worker a distinct number across both executors and
                // across executor replacements.
                val worker = PhotoUploadWorker(
                    uploaderAutoCount.getAndIncrement(),
                    this,
                    roleDesignator,
                    force
                )
                execute(worker)
            }
        }
    }

    /**
     * Has no initial value, so subscribers, including ForegroundController, receive nothing until
     * the first status is set and then get the latest one replayed.
     */
    private val statusSubject = BehaviorSubject.create<UploadStatus>()

    val statusObservable: Observable<UploadStatus>
        get() = statusSubject

    /**
     * The setter is synchronized and emits to configSubject only when the new config is not equal
     * to the current one, so repeated identical sets are silent.
     */
    var config: UploadConfig = UploadConfig.default // Synchronized by itself
        @Synchronized set(value) {
            if (value != field) {
                field = value
                Logger.getDefaultLogger().info(TAG, "Config changed: $field")
                configSubject.onNext(field)
            }
        }

    var uploadStatus: UploadStatus? = null // Synchronized by itself
        @Synchronized set(value) {
            if (value != field) {
                field = value
                Logger.getDefaultLogger().info(TAG, "Status changed: $field")
                statusSubject.onNext(field!!)
            }
        }

    /**
     * Starts with UploadConfig.default, matching config's initial value, so every subscriber,
     * including AdaptiveRoleDesignator, gets a config immediately.
     */
    val configSubject: BehaviorSubject<UploadConfig> = BehaviorSubject.createDefault(UploadConfig.default)

    val configObservable: Observable<UploadConfig>
        get() = configSubject

    internal val foregroundController = ForegroundController(statusObservable)

    /**
     * Uploader executor
     */
    @Volatile
    private var uploader: UploadExecutor? = null

    /**
     * Uploader executor for forced uploads
     */
    @Volatile
    private var forceUploader: UploadExecutor? = null

    /**
     * Counter of total workers executed by an instance of the manager of the same app
     */
    private val uploaderAutoCount = AtomicInteger()

    private val proxyUrl = AtomicReference<String?>(null)
    private val proxyUrlReadAt = AtomicLong(0)

    @Synchronized
    fun fetchProxyUrl(evsatroService: PhotosApi): String? {
        // Once a URL is cached it is returned without any request until clearProxyUrl empties it.
        if (proxyUrl.get() != null) {
            return proxyUrl.get()
        }

        // Re-read at most once an hour
        if (proxyUrlReadAt.get() + 3_600_000 < System.currentTimeMillis()) {
            Logger.getDefaultLogger().info(TAG, "Reading proxy url")
            // A blocking request; if any link along the chain is missing, null is stored and the
            // timestamp still advances, so a read at time T that yields null is not retried until
            // after T + 3,600,000 ms.
            proxyUrl.set(
                ((evsatroService.getUserPhotos(
                            PhotoManager.token,
                            PhotoManager.getUserOrFamilyId(false)
                        )).mapRestErrors()).awaitResult()?.links?.uploadItem?.href
            )
            Logger.getDefaultLogger().info(TAG, "Proxy url: ${proxyUrl.get()}")
            proxyUrlReadAt.set(System.currentTimeMillis())
            Logger.getDefaultLogger().info(TAG, "Proxy url read at: ${proxyUrlReadAt.get()}")
        }
        return proxyUrl.get()
    }

    @Synchronized
    fun clearProxyUrl() {
        // The read timestamp is kept, so after clearing, the next fetch returns null without a
        // request until an hour has passed since the last read, e.g. clearing 10 minutes after a
        // successful read leaves 50 minutes of null results.
        proxyUrl.set(null)
    }

    /**
     * Lazy, so the config-driven designator is only built when the normal uploader is first
     * created.
     */
    private val roleDesignator: RoleDesignator by lazy { AdaptiveRoleDesignator(configSubject) }

    /**
     * RoleDesignator used by [forceUploader].
     */
    private val forceRoleDesignator: RoleDesignator by lazy { AllMediaRoleDesignator() }

    /**
     * Shared by both start methods so the interrupted-upload reset runs once per manager, before
     * the first executor of either kind starts workers.
     */
    @Volatile
    private var databaseSetupPending = true

    private val photoDatabase: PhotoDatabase by lazy { PhotoManager.getDatabase(false) }

    /**
     * Initialize upload executor if it hasn't been initialized
     */
    @Synchronized
    fun startUploader() {
        if (databaseSetupPending) {
            photoDatabase.uploadDao().resetInterruptedUploads()
            databaseSetupPending = false
        }
        val oldUploader = uploader
        // A stopped or stopping executor cannot take new work, so it is replaced; a live one only
        // gets its missing workers.
        if (oldUploader == null || !oldUploader.isAccepting) {
            uploader = UploadExecutor(uploaderAutoCount, false, roleDesignator)
            Logger.getDefaultLogger().debug(TAG, "Uploader executor created")
            uploader?.startWorkers()
        } else {
            oldUploader.topUpWorkers()
        }
    }

    /**
     * Shut down uploader executor instance
     *
     * @return Lazy Completable that terminates when uploader executor has been shut down
     */
    @Synchronized
    fun stopUploader(): Completable {
        val oldUploader = uploader
        // is null or terminated
        return if (oldUploader == null || oldUploader.isTerminated) {
            Completable.complete()
        } else {
            // shutdownNow runs right when stopUploader is called, not on subscription; the
            // returned Completable only waits for termination and logs. The field keeps the
            // stopped executor, and startUploader later replaces it because isAccepting is false.
            Completable.create(AwaitExecutorCompletable(oldUploader))
                .doOnComplete(::onUploaderStopped)
                .also { uploader?.shutdownNow() }
        }
    }

    /**
     * Initialize force upload executor if it hasn't been initialized
     */
    @Synchronized
    fun startForceUploader() {
        if (databaseSetupPending) {
            photoDatabase.uploadDao().resetInterruptedUploads()
            databaseSetupPending = false
        }
        val oldUploader = forceUploader
        if (oldUploader == null || !oldUploader.isAccepting) {
            forceUploader = UploadExecutor(uploaderAutoCount, true, forceRoleDesignator)
            Logger.getDefaultLogger().debug(TAG, "Force Uploader executor created")
            forceUploader?.startWorkers()
        } else {
            oldUploader.topUpWorkers()
        }
    }

    /**
     * Shut down force uploader executor instance
     *
     * @return Lazy Completable that terminates when force uploader executor has been shut down
     */
    @Synchronized
    fun stopForceUploader(): Completable {
        val oldUploader = forceUploader
        // is null or terminated
        return if (oldUploader == null || oldUploader.isTerminated) {
            Completable.complete()
        } else {
            // Same as stopUploader: the force executor is shut down immediately and the
            // Completable only waits for it.
            Completable.create(AwaitExecutorCompletable(oldUploader))
                .doOnComplete(::onForceUploaderStopped)
                .also { forceUploader?.shutdownNow() }
        }
    }

    /**
     * Force uploads given items, see [prepareForceUpload]
     */
    fun forceUpload(photoItems: List<PhotoItem>): Completable =
        prepareForceUpload(photoItems).ignoreElement()

    /**
     * On subscription enqueues given items that aren't uploaded yet,
     * then emits the result of [ForceUploadMonitor].
     * Fails with [PermissionsNotGrantedException] if permissions are missing.
     */
    fun prepareForceUpload(photoItems: List<PhotoItem>): Single<List<PhotoMasterEntity>> {
        Logger.getDefaultLogger().info(TAG, "Preparing to force upload items $photoItems")
        // Items already DONE are dropped; if none remain, an empty list is emitted without
        // checking permissions or touching the database.
        val filteredPhotoItems = photoItems.filterNot { it.uploadStatus == PhotoItem.UploadStatus.DONE }
        Logger.getDefaultLogger().info(TAG, "Force upload filtered items $filteredPhotoItems")
        val single: Single<List<PhotoMasterEntity>> = if (filteredPhotoItems.isEmpty()) {
            Single.just(emptyList())
        } else if (PhotoManager.uploadController.refreshStoragePermission()) {
            // Marking happens only on subscription, on the io scheduler, and the monitor is
            // subscribed only after marking completes.
            Completable.create {
                scheduleUpload(filteredPhotoItems)
                it.onComplete()
            }
                .andThen(Single.create(ForceUploadMonitor(filteredPhotoItems)))
        } else {
            Single.error(PermissionsNotGrantedException(LocalMediaScanner.requiredPermissions))
        }
        return single.subscribeOn(Schedulers.io())
    }

    private fun scheduleUpload(photosToUpload: List<PhotoItem>) {
        // Passes the item ids to UploadDaoHelper.markForced inside photoDatabase.runThrottled.
        photoDatabase.runThrottled {
            photosToUpload
                .map { it.id }
                .enqueueItems()
        }
    }

    private fun List<Long>.enqueueItems() {
        UploadDaoHelper.markForced(this, photoDatabase.uploadDao())
    }

    companion object {
        private const val TAG = "PhUploadMgr"

        /**
         * Used as both core and maximum pool size, so each executor runs at most five threads, and
         * with both executors active up to ten.
         */
        private const val WORKER_COUNT = 5

        private fun onUploaderStopped() {
            Logger.getDefaultLogger().debug(TAG, "Uploader executor stopped")
        }

        private fun onForceUploaderStopped() {
            Logger.getDefaultLogger().debug(TAG, "Force Uploader executor stopped")
        }
    }

    /**
     * The adapter, null included, is passed straight to ForegroundController, which already
     * observes statusObservable.
     */
    fun addForegroundListener(notificationAdapter: NotificationAdapter?) {
        foregroundController.setNotificationAdapter(notificationAdapter)
    }
}
