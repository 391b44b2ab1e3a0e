/*
 * Exposes one photo timeline, personal or family, backed by the database that PhotoManager picks
 * for that flag. The Room queries are published as RxJava observables and Paging flows: summary,
 * monthly sections, paged photos, date ranges and buckets. The timeline also writes the single
 * filter row that those queries read. Local gallery scans start through scanLocalGallery, and all
 * concurrent callers share one CompletableSubject guarded by the instance lock. WorkManager
 * background scans, whether periodic, triggered or cancelled, all go through one unique work name,
 * and backend scans are delegated to the BackendScanController. stopScanning and clearTimeline are
 * run in that order when the family changes.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.media.create

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.BucketItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary
import com.evsatro.cloudikephotos.core.data.dto.YearSectionInfo
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity
import com.evsatro.cloudikephotos.core.data.composite.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.composite.TimelineItemDto
import com.evsatro.cloudikephotos.core.timeline.foreground.ScanNotificationProvider
import com.evsatro.cloudikephotos.core.timeline.foreground.ScanWorker
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanController
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalBucketScanner
import com.evsatro.cloudikephotos.core.timeline.scanlocal.BucketStore
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaScanner
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.timeline.summary.SummaryRepository
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.dto.toPhotoItemContent
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.util.PhotoThreadPool
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * One instance per isFamily value. The flag picks the database, the log suffix and the user or
 * family id that is sent to the backend.
 */
class Timeline(
    private val isFamily: Boolean,
    private val backendScanner: BackendScanController
) {
    /**
     * Holds the subject handed to callers of scanLocalGallery. It is null when no local scan is in
     * flight, and it is only read or cleared under the instance lock.
     */
    @Volatile
    private var scanSubject: CompletableSubject? = null

    /**
     * Holds the subscription of the latest local scan, so that stopScanning can dispose of it. It
     * is never reset to null.
     */
    @Volatile
    private var scanDisposable: Disposable? = null

    private val logTag = "PhTimeline${isFamily.toFlagSuffix()}"

    /**
     * Created on first use and then reused for every stream-link and summary request.
     */
    val evsatroService: PhotosApi by lazy { PhotosApi.create() }

    /** Delete, restore, copy to this timeline and download. */
    val timelineOperations by lazy { com.evsatro.cloudikephotos.core.timeline.operations.TimelineOperations(isFamily, this) }
    /**
     * Lazy, so the database for this flag is opened only when something first touches it. Note
     * that monthlySections and the init block touch it during construction.
     */
    private val db by lazy { PhotoManager.getDatabase(isFamily) }

    val stateHolder = FileDownloader(isFamily)

    /**
     * Shares this timeline's database. stopScanning disposes of it, and refreshSummary feeds it
     * fresh data.
     */
    private val summaryLoader =
        SummaryRepository(isFamily, db)

    /** ### **Timeline summary** __subject__
     * [Observable]
     * */
    val summary: Observable<TimelineSummary> =
        summaryLoader.getSummarySubject()

    /**
     * Holds a value only after setBackgroundProvider has been called, which is allowed on the
     * personal timeline only.
     */
    val backgroundProvider = AtomicReference<ScanNotificationProvider?>(null)

    /**
     * Kept in step with the database row by setFilter. The init block writes this default value at
     * construction.
     */
    private var filter = TimelineFilter.createDefault()


    /** ### **Scan status** __shared subject__
     * [Observable] + [BehaviorSubject]
     * Gives a way to check scan status by subscribing to this property in foreground
     */
    val scanStatus: Observable<ScanStatus> by lazy {
        // Read from PhotoManager.uploadController regardless of isFamily, so the personal and
        // family instances observe the same status stream.
        PhotoManager.uploadController.scanStatus
    }


    /** ### **Monthly sections** __flow__
     * [Observable]
     * Month sections grouped by year, last result is replayed to new subscribers
     */
    val monthlySections =
        db.photoMasterDao().observeGroups()
            .map { groupMonthlySections(it) }
            .replay(1).refCount()


    /** ### **Making paging flow** __flow__
     * # Default
     * 100 items fetched each page
     * Prefetch distance of 300 items
     * Placeholders enabled
     */
    fun createPagingFlow(): Flow<PagingData<PhotoItem>> = Pager(
        pagingConfig,
    ) {
        // Pager calls this factory again after every invalidation, so each generation of pages
        // gets a fresh paging source.
        db.photoMasterDao().getPagedPhotos()
    }.flow.map { data ->
        data.map(PhotoThreadPool.executor) {
            // Entities are mapped to PhotoItem on PhotoThreadPool.executor instead of on the
            // thread that collects the flow.
            it.toPhotoItem()
        }
    }

    /**
     * Same setup as createPagingFlow. The only difference is that pages come from
     * getPagedPhotosDesc.
     */
    fun createFilteredPagingFlow(): Flow<PagingData<PhotoItem>> = Pager(
        pagingConfig,
    ) {
        db.photoMasterDao().getPagedPhotosDesc()
    }.flow.map { data ->
        data.map(PhotoThreadPool.executor) {
            it.toPhotoItem()
        }
    }

    /**
     * Writes the default filter into the database as soon as the timeline exists.
     */
    init {
        applyFilter(filter)
    }

    /**
     * The field changes at once, but the database write runs later on the transaction executor.
     * Queries that read the row may briefly see the previous filter.
     */
    fun setFilter(value: TimelineFilter) {
        filter = value
        applyFilter(value)
    }

    /**
     * Always targets row id 1, so exactly one filter row is kept. Insert followed by update
     * creates the row on the first run and overwrites it afterwards.
     */
    private fun applyFilter(filter: TimelineFilter) =
        db.transactionExecutor.execute {
            db.photoMasterDao().insertFilter(
                PhotoFilterEntity(1, filter.toUploadStatusFlag(), filter.toMediaTypeName())
            )
            // The insert leaves an existing row as it is; the update writes the new values into it.
            db.photoMasterDao().updateFilter(
                PhotoFilterEntity(1, filter.toUploadStatusFlag(), filter.toMediaTypeName())
            )
        }

    /** ### Schedule periodic scan by WorkManager
     * perform local gallery scan once in hour equal to [com.evsatro.cloudikephotos.core.timeline.foreground.ScanWorker] intervals
     */
    fun schedulePeriodicScan() {
        // A periodic run starts only while a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()

        // 3600000 ms is one hour. It is used both as the repeat interval and as the initial delay,
        // so the first run comes an hour after scheduling rather than immediately.
        val request = PeriodicWorkRequest.Builder(
                ScanWorker::class.java,
                3600000L,
                TimeUnit.MILLISECONDS
            ).setInitialDelay(3600000L, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()

        // triggerScan uses the same unique name, so WorkManager keeps one work chain under it.
        // With REPLACE, whichever request is enqueued last cancels the other.
        WorkManager.getInstance(PhotoManager.context).enqueueUniquePeriodicWork(
            "com.evsatro.photos.BkgScanWork",
            ExistingPeriodicWorkPolicy.REPLACE,
            request
        )

        Logger.getDefaultLogger().info(logTag, "Periodic background scan worker added to work manager")
    }

    /** ### Scan local gallery for changes (now)
     * enqueues a one-time [com.evsatro.cloudikephotos.core.timeline.foreground.ScanWorker] run
     */
    fun triggerScan() {
        // The one-time run waits for a change under the photo or video content URIs (descendants
        // included) and for a network connection. After a change it starts within at most 20
        // seconds.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .addContentUriTrigger(LocalMediaTypeContainer.PHOTO.contentUri, true)
            .addContentUriTrigger(LocalMediaTypeContainer.VIDEO.contentUri, true)
            .setTriggerContentMaxDelay(20, TimeUnit.SECONDS)

        val request = OneTimeWorkRequest.Builder(ScanWorker::class.java)
            .setConstraints(constraints.build()).build()

        // REPLACE cancels whatever holds this name, including the hourly periodic request. A new
        // periodic request has to be scheduled again through schedulePeriodicScan.
        WorkManager.getInstance(PhotoManager.context).enqueueUniqueWork(
            "com.evsatro.photos.BkgScanWork",
            ExistingWorkPolicy.REPLACE,
            request
        )

        Logger.getDefaultLogger().info(logTag, "Triggered background scan worker added to work manager")
    }

    /**
     * Cancel starting every 1 hour periodic background scan worker
     */
    fun cancelScan() {
        // Removes any work under the shared name, whether it is periodic or one-time.
        WorkManager.getInstance(PhotoManager.context).cancelUniqueWork("com.evsatro.photos.BkgScanWork")
        Logger.getDefaultLogger().info(logTag, "Background scan worker removed from work manager")
    }

    /**
     * Check if periodic scan worker is enqueued in [WorkManager]
     */
    fun isScanScheduled(): Boolean {
        // get() blocks the calling thread until WorkManager answers.
        val workInfos =
            WorkManager.getInstance(PhotoManager.context).getWorkInfosForUniqueWork("com.evsatro.photos.BkgScanWork")
                .get()
        val wi = workInfos.firstOrNull()
        Logger.getDefaultLogger().debug(logTag, "Background scan worker info $wi; run attempt count: ${wi?.runAttemptCount}")
        // Returns true while the work is ENQUEUED, RUNNING or BLOCKED. It returns false when there
        // is no work or when the work is SUCCEEDED, FAILED or CANCELLED.
        return wi != null && !wi.state.isFinished
    }

    /**
     * Scandown timeline from [com.evsatro.cloudikephotos.remote.EvsatroServiceRx]
     */
    fun scanBackend(continueOnFailure: Boolean) =
        backendScanner.startScan(continueOnFailure)

    /** ### **CREATE STREAM LINK**
     * by [evsatroService.getPhotoContent]
     * Fails with [IllegalArgumentException] if the item was never uploaded to backend
     *
     * @param photoItem: [com.evsatro.cloudikephotos.core.data.dto.PhotoItem]
     */
    fun getStreamLink(photoItem: PhotoItem): Single<PhotoItemContent> {
        Logger.getDefaultLogger().debug(logTag, "Getting stream link for $photoItem")
        // A missing backendId becomes an error Single instead of a thrown exception, so the caller
        // receives it on subscription.
        return if (photoItem.backendId == null)
            Single.error(IllegalArgumentException("Photo was not uploaded to backend: ${photoItem}"))
        else evsatroService
            .getPhotoContent(
                PhotoManager.token,
                PhotoManager.getUserOrFamilyId(isFamily),
                photoItem.backendId
            ).subscribeOn(Schedulers.io())
            .withRetry().mapRestErrors()
            .map { it.toPhotoItemContent() }
    }

    /**
     * Asks the upload controller to re-check storage permission and returns its answer.
     */
    fun hasLocalMediaPermission() =
        PhotoManager.uploadController.refreshStoragePermission()

    /**
     * Returned [Completable] completes on local media scan completion.
     * On failure it will propagate [PermissionsNotGrantedException] or general
     * error occurred during scan.
     */
    @Synchronized
    fun scanLocalGallery(): Completable {
        // The exception is thrown directly by the call, not delivered through the returned
        // Completable.
        if (isFamily) throw IllegalStateException("Reload of local gallery supported on personal timeline only")

        // The scan controller is activated on every call, even when an in-flight scan is only
        // being joined.
        PhotoManager.scanController.activate()

        // While a scan is in flight, every caller gets the same subject, so concurrent calls share
        // one scan. A new subject and scan are created only when there is none, or when the
        // subject has completed or failed.
        with(scanSubject) {
            if (this == null || hasComplete() || hasThrowable()) {
                scanSubject = CompletableSubject.create()
                // Without permission, the new subject fails at once and is returned already
                // failed. The next call sees hasThrowable and creates a fresh subject.
                if (hasLocalMediaPermission()) {
                    // The bucket scan runs first, and the media scan starts only after it
                    // completes. Both run on the io scheduler.
                    val localMediaScanner = Completable.create(LocalBucketScanner())
                        .andThen(
                            Completable.create(
                                LocalMediaScanner(
                                    PhotoManager.uploadController.scanStatus,
                                    PhotoManager.uploadController.localGalleryFirstChunkRead
                                )
                            )
                        ).subscribeOn(Schedulers.io())
                        // doOnSubscribe actually means that the observing actually has started
                        .doOnSubscribe {
                            // Copies the current status and changes only localScanStatus. This
                            // relies on the BehaviorSubject already holding a value.
                            val status = PhotoManager.uploadController.scanStatus
                            status.onNext(
                                status.value!!.copy(
                                    localScanStatus = ScanStatus.Status.RUNNING
                                )
                            )
                        }.doFinally {
                            // Also runs when scanDisposable is disposed. In that case neither
                            // callback below runs, so this is the only path that clears the field.
                            synchronized(this@Timeline) {
                                scanSubject = null
                            }
                        }

                    // The callbacks take the same lock as this method, so they cannot clear
                    // scanSubject before this call has returned it.
                    scanDisposable = localMediaScanner.subscribeBy(
                        { e ->
                            synchronized(this@Timeline) {
                                Logger.getDefaultLogger().error(logTag, "Error reading timeline from local gallery", e)
                                scanSubject?.onError(e)
                                scanSubject = null
                                val status = PhotoManager.uploadController.scanStatus
                                status.onNext(status.value!!.copy(localScanStatus = ScanStatus.Status.FAILED))
                            }
                        }, {
                            synchronized(this@Timeline) {
                                scanSubject?.onComplete()
                                scanSubject = null
                                val status = PhotoManager.uploadController.scanStatus
                                status.onNext(status.value!!.copy(localScanStatus = ScanStatus.Status.SUCCEEDED))
                            }
                        })
                } else {
                    // The status is marked FAILED even though no scan was started.
                    scanSubject?.onError(PermissionsNotGrantedException(requiredPermissions))
                    val status = PhotoManager.uploadController.scanStatus
                    status.onNext(status.value!!.copy(localScanStatus = ScanStatus.Status.FAILED))
                }
            }
            return scanSubject!!
        }
    }

    @Synchronized
    fun stopScanning() {
        // Backend scan cancellation and summary disposal come first. Next, the local subject fails
        // with CancellationException only if it has not already terminated. Disposal then triggers
        // doFinally, which clears the field.
        backendScanner.cancel()
        summaryLoader.dispose()
        scanSubject?.takeIf { !it.hasComplete() && !it.hasThrowable() }
            ?.onError(java.util.concurrent.CancellationException("Local gallery scan stopped"))
        scanDisposable?.dispose()
    }

    /**
     * The family changed: the timeline is cleared and, while there is a family, read again from the
     * backend (a family timeline's scan without one fails, and a failed scan holds the uploads back).
     */
    fun onFamilyChanged() {
        stopScanning()
        clearTimeline()
        // The personal timeline always rescans. The family timeline rescans only when the personal
        // database holds a family row.
        if (!isFamily || PhotoManager.getDatabase(false).familyDao().getFamily() != null) scanBackend(true)
    }

    fun setBackgroundProvider(provider: ScanNotificationProvider) {
        // Thrown before anything is stored, so the family instance never holds a provider.
        if (isFamily) throw IllegalStateException("Only personal timeline performs background scan")
        backgroundProvider.set(provider)
    }

    /**
     * Completes when the summary repository has fetched through this timeline's service.
     */
    fun refreshSummary(): Completable =
        summaryLoader.fetchSummary(evsatroService)


    fun clearTimeline() {
        // Attribute, local file and upload rows are cleared before deleteAllPhotos. Buckets are
        // removed last.
        db.runThrottled {
            db.photoMasterDao().run {
                clearOrphans()
                clearAttrTable()
                clearLocalFileTable()
                clearUploadTable()
                deleteAllPhotos()
            }
            db.photoAttrDao().deleteAllBuckets()
        }

        Logger.getDefaultLogger().info(logTag, "Timeline cleared")
    }

    private fun groupMonthlySections(monthlySections: List<MonthSectionDto>): List<YearSectionInfo> {
        val startTime = System.currentTimeMillis()
        // groupBy keeps each headerYear in the order of its first appearance, so years follow the
        // order of the DAO rows.
        val result = monthlySections
            .groupBy { it.headerYear }
            .map {
                // Example: months with createdOrigAt values 120 and 450 give an end position of
                // 451.
                YearSectionInfo(
                    // End position
                    it.value.maxOf { m -> m.createdOrigAt } + 1,
                    it.value.map { v -> v.toMonthSectionInfo() }
                )
            }
        Logger.getDefaultLogger().debug(logTag, "Monthly section grouping took ${System.currentTimeMillis() - startTime}")
        return result
    }

    fun getPhotoItemsInRange(range: LongRange): Observable<List<PhotoItem>> {
        // Reversed ranges are accepted. For example, 50 downTo 10 still queries from 10 to 50.
        return db.photoMasterDao().observePhotosInRange(
            min(range.first,range.last).toLong(),
            max(range.first, range.last).toLong()
        ).map(::toPhotoItems)
    }


    private fun toPhotoItems(entities: List<TimelineItemDto>): List<PhotoItem> {
        return entities.map { it.toPhotoItem() }
    }

    /**
     * Always reads the personal database, even on the family instance.
     */
    fun getBuckets(): Observable<List<BucketItem>> =
        PhotoManager.getDatabase(false)
            .photoAttrDao().observeBuckets()
            .map(::toBuckets)

    private fun toBuckets(list: List<BucketEntity>): List<BucketItem> {
        return list.map { it.toBucketItem() }
    }

    fun setBucketEnabled(bucketId: String, enabled: Boolean): Completable {
        // The Completable is subscribed immediately, so the work starts when this method is
        // called, not when the caller subscribes. The returned subject only relays the outcome.
        val subject = CompletableSubject.create()
        Completable.create { emitter ->
            with(PhotoManager.getDatabase(false)) {
                runThrottled {
                    // The bucket is read back and logged inside the same runThrottled block, after
                    // clearBucket has run.
                    BucketStore.clearBucket(bucketId, enabled, photoAttrDao(), photoMasterDao())
                    Logger.getDefaultLogger().debug(
                        logTag,
                        "Bucket enabled=$enabled, ${photoAttrDao().getBucket(bucketId)}"
                    )
                }
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                { e: Throwable ->
                    Logger.getDefaultLogger().error(logTag, "Error setting bucket enabled=$enabled, $bucketId", e)
                    subject.onError(e)
                },
                {
                    subject.onComplete()
                }
            )
        return subject
    }

    companion object {
        /**
         * These are the permissions reported in PermissionsNotGrantedException when a local scan
         * cannot start.
         */
        private val requiredPermissions = LocalMediaScanner.requiredPermissions

        /**
         * Shared by both paging flows. With placeholders enabled, PagingData reports unloaded
         * positions as nulls instead of shrinking the list.
         */
        private val pagingConfig = PagingConfig(
            pageSize = 100,
            prefetchDistance = 300,
            enablePlaceholders = true
        )
    }
}
