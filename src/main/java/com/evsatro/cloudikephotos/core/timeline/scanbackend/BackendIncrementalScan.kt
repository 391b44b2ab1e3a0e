/*
 * Brings the local photo database of one account up to date with the backend by reading only what
 * changed since marks kept in preferences. subscribe runs three passes in turn: readPhotos for the
 * timeline, readPhotos for the trash, then readTrashOperations. Each pass follows the next link
 * page by page until none is left or the emitter is disposed, writes each page through
 * BackendSyncHelper, and tracks the largest updatedAt or createdAt seen. The marks move forward
 * only for a pass that ends with the emitter not disposed, and dbUpdateTime adds up the write time
 * of all passes for the final log.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.prefs.Preferences
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationListDto
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

/**
 * Incremental scan from the backend. Reads the timeline and the trash starting at their
 * last updatedAt, then the trash operations starting at their last createdAt.
 *
 * Each page is written to the DB in a throttled transaction. Of the trash operations only
 * the "delete_items" ones are applied. When not cancelled, the timestamps in preferences
 * are advanced to the newest item or operation read.
 */
class BackendIncrementalScan(
    private val isMainAccount: Boolean,
    private val evsatroService: PhotosApi
) : CompletableOnSubscribe {
    /**
     * Set only in subscribe, and every helper reads it first thing, so the helpers must not run
     * before subscribe or the lateinit access throws.
     */
    private lateinit var emitter: CompletableEmitter
    /**
     * Sums only the time spent in DB transactions across all three passes; network fetch time is
     * not included.
     */
    private var dbUpdateTime = 0L
    private val logTag = "PhScanBkInc" + isMainAccount.toFlagSuffix()
    /**
     * Both this and the database are looked up once per instance for the account chosen by
     * isMainAccount, so one instance never mixes accounts.
     */
    private val timestamps: Preferences = PhotoManager.getPrefs(isMainAccount)
    private val database: PhotoDatabase = PhotoManager.getDatabase(isMainAccount)

    /**
     * Fixed order: timeline, then trash, then trash operations. Each step returns at entry when
     * emitter.isDisposed is true, so later steps are skipped once it is.
     */
    override fun subscribe(emitter: CompletableEmitter) {
        this.emitter = emitter

        Logger.getDefaultLogger().info(logTag, "Start reading from backend")

        val benchmarkStartTime = System.currentTimeMillis()

        try {
            // The timeline and trash passes share readPhotos and differ only in which stored mark
            // they start from and which one they advance.
            readPhotos(false)
            readPhotos(true)
            readTrashOperations()

            val benchmarkTotalTime = System.currentTimeMillis() - benchmarkStartTime

            // onComplete is still called after this log; RxJava ignores it on a disposed emitter.
            if (emitter.isDisposed)
                Logger.getDefaultLogger().debug(logTag, "#benchmark-backend NOTE scan was cancelled")

            Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Total db update time $dbUpdateTime")
            Logger.getDefaultLogger().debug(logTag, "Backend scan took $benchmarkTotalTime")
            emitter.onComplete()
        } catch (e: Throwable) {
            Logger.getDefaultLogger().error(logTag, "Error reading from backend", e)
            // tryOnError, unlike onError, returns false instead of passing the error to the global
            // RxJava handler when the emitter is already disposed.
            emitter.tryOnError(e)
        } finally {
            Logger.getDefaultLogger().info(logTag, "Finished reading from backend")
        }
    }

    private fun readPhotos(isTrash: Boolean) {
        if (emitter.isDisposed) return

        // Read once before the loop, so an advance made later in this run does not change the
        // start of the pages still to be fetched.
        val startAt = if (isTrash) timestamps.photoTrashLastUpdatedAt
            else timestamps.photosLastUpdatedAt
        Logger.getDefaultLogger().debug(logTag, "Start reading backend ${if (isTrash) "trash" else "timeline"}." +
                " lastUpdatedAt $startAt")

        var totalPhotosAdded = 0
        var benchmarkUpdatePhotosInDb = 0L
        // Starts at 0, so when no item is read the maxOf below leaves the stored mark unchanged.
        // With a stored value of 500, a read maximum of 450 keeps 500, while 700 stores 700.
        var lastUpdateAt = 0L
        var nextPageUrl: String? = null

        while (true) {
            // On the first iteration nextPageUrl is null; later iterations pass the href taken
            // from the previous page's next link.
            val photos = fetchPhotoPage(
                evsatroService, isMainAccount, isTrash, startAt, null, nextPageUrl
            )

            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(logTag, "Reading backend cancelled")
                break
            }

            // An empty page gives 0 here; updateItems still runs with the empty list and the loop
            // goes on if a next link exists.
            val photosAdded = photos.embedded.items.size
            var benchmarkUpdatePhotos = 0L
            Logger.getDefaultLogger().debug(logTag, "Photos read: $photosAdded")
            totalPhotosAdded += photosAdded

            val benchmarkStart = System.currentTimeMillis()

            // Update the page inside a throttled DB transaction, timing the update itself.
            database.runThrottled {
                val benchmarkStart1 = System.currentTimeMillis()
                BackendSyncHelper.updateItems(
                    photos.embedded.items, isTrash, database.photoMasterDao()
                )
                benchmarkUpdatePhotos = System.currentTimeMillis() - benchmarkStart1
            }

            // Includes waiting on the throttle as well as the update, so the overhead logged below
            // is the difference. For example, 120 ms in total and 90 ms inside updateItems log an
            // overhead of 30 ms.
            val benchmarkPageTransactionTime = System.currentTimeMillis() - benchmarkStart
            Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Items added so far: $totalPhotosAdded;" +
                            " Items added now: $photosAdded")
            Logger.getDefaultLogger().debug(logTag, "#benchmark-backend DB transaction took $benchmarkPageTransactionTime;" +
                    " updatePhotos took $benchmarkUpdatePhotos; " +
                    "transaction overhead time: ${benchmarkPageTransactionTime - benchmarkUpdatePhotos}")
            benchmarkUpdatePhotosInDb += benchmarkPageTransactionTime

            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(logTag, "Reading backend cancelled")
                break
            }

            // Only pages that got past the disposed check above add to the maximum.
            photos.embedded.items.forEach { photo ->
                lastUpdateAt = maxOf(lastUpdateAt, photo.updatedAt)
            }

            // A missing next link is the only normal way out of the loop; the other breaks happen
            // on cancellation.
            val next = photos.links.next
            if (next == null) {
                nextPageUrl = null
                break
            }
            nextPageUrl = next.href
        }

        if (emitter.isDisposed)
            Logger.getDefaultLogger().debug(logTag, "#benchmark-backend NOTE scan was cancelled")

        Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Total photos read: $totalPhotosAdded")
        Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Total update photos in db took $benchmarkUpdatePhotosInDb")
        Logger.getDefaultLogger().debug(logTag, "Last updatedAt of read photos $lastUpdateAt")

        dbUpdateTime += benchmarkUpdatePhotosInDb

        // When emitter.isDisposed is true the stored value stays put, so the next run repeats from the
        // old startAt. Items already written are then read and updated again.
        if (!emitter.isDisposed) {
            if (isTrash) {
                timestamps.photoTrashLastUpdatedAt =
                    maxOf(timestamps.photoTrashLastUpdatedAt, lastUpdateAt)
                Logger.getDefaultLogger().debug(logTag, "New trashLastUpdatedAt ${timestamps.photoTrashLastUpdatedAt}")
            } else {
                timestamps.photosLastUpdatedAt =
                    maxOf(timestamps.photosLastUpdatedAt, lastUpdateAt)
                Logger.getDefaultLogger().debug(logTag, "New photosLastUpdatedAt ${timestamps.photosLastUpdatedAt}")
            }
        }

        Logger.getDefaultLogger().debug(logTag, "Finished reading backend ${if (isTrash) "trash" else "timeline"}.")
    }

    private fun readTrashOperations() {
        if (emitter.isDisposed) return

        // A separate mark from photoTrashLastUpdatedAt, because this pass reads operations by
        // createdAt instead of items by updatedAt.
        val startAt = timestamps.photoTrashOperationsLastCreatedAt
        Logger.getDefaultLogger().debug(logTag, "Start reading backend trash operations. lastCreatedAt $startAt")

        var totalValuesAdded = 0
        var benchmarkUpdateValuesInDb = 0L
        // Taken over every operation read, not only delete_items ones, so the stored mark also
        // moves past operations that were skipped.
        var lastCreatedAt = 0L
        var nextPageUrl: String? = null

        while (true) {
            // The first page is requested with the token and the user or family id; later pages
            // come from the href of the previous response. withRetry wraps whichever of the two
            // requests is used.
            val single = (
                if (nextPageUrl == null) evsatroService.getTrashOperations(
                    PhotoManager.token,
                    PhotoManager.getUserOrFamilyId(isMainAccount),
                    100, startAt, "done"
                )
                else evsatroService.fetchOperationsByUrl(PhotoManager.token, nextPageUrl)
            ).withRetry()

            // Waits for this page before checking emitter.isDisposed, so the check applies to a page
            // already received.
            val response: PhotoOperationListDto = single.mapRestErrors().awaitResult()

            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(logTag, "Reading backend cancelled")
                break
            }

            // Only permanent delete operations are applied to the DB.
            val trashItemsIdsToDelete = mutableListOf<PhotoOperationDto>()
            // The action is matched by exact string equality; every other action is dropped here
            // but still counts toward lastCreatedAt below.
            response.embedded.operations.forEach { entry ->
                if (entry.action == "delete_items") {
                    trashItemsIdsToDelete += entry
                }
            }

            Logger.getDefaultLogger().debug(logTag, "Permanent delete operations read: ${trashItemsIdsToDelete.size}")

            var benchmarkUpdateValues = 0L
            val benchmarkStart = System.currentTimeMillis()

            // Apply the deletions inside a throttled DB transaction, timing the update itself.
            database.runThrottled {
                val benchmarkStart1 = System.currentTimeMillis()
                // Runs even when the list is empty, so each page opens one transaction.
                BackendSyncHelper.markDeleted(trashItemsIdsToDelete, database.photoMasterDao())
                benchmarkUpdateValues = System.currentTimeMillis() - benchmarkStart1
            }

            val benchmarkPageTransactionTime = System.currentTimeMillis() - benchmarkStart
            // Counts only the applied delete operations, not all operations on the page.
            totalValuesAdded += trashItemsIdsToDelete.size
            Logger.getDefaultLogger().debug(logTag, "DB transaction took $benchmarkPageTransactionTime;" +
                    " markDeleted took $benchmarkUpdateValues; transaction overhead time:" +
                    " ${benchmarkPageTransactionTime - benchmarkUpdateValues}")
            benchmarkUpdateValuesInDb += benchmarkPageTransactionTime

            // Unlike readPhotos, there is no emitter.isDisposed check after the write; the guard before
            // the preference update covers that case.
            response.embedded.operations.forEach { entry ->
                lastCreatedAt = maxOf(lastCreatedAt, entry.createdAt)
            }
            val next = response.links.next
            if (next == null) {
                // nextPageUrl is not cleared here because it is not read after the loop.
                break
            }
            nextPageUrl = next.href
        }

        Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Total delete operations applied: $totalValuesAdded")
        Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Total update operations in db took $benchmarkUpdateValuesInDb")
        Logger.getDefaultLogger().debug(logTag, "Last createdAt of operations read $lastCreatedAt")

        dbUpdateTime += benchmarkUpdateValuesInDb

        // maxOf keeps the stored value from moving backwards when every operation read is older
        // than the current mark.
        if (!emitter.isDisposed) {
            timestamps.photoTrashOperationsLastCreatedAt =
                maxOf(timestamps.photoTrashOperationsLastCreatedAt, lastCreatedAt)

            Logger.getDefaultLogger().debug(logTag, "New trashOperationsLastCreatedAt ${timestamps.photoTrashOperationsLastCreatedAt}")
        }
        Logger.getDefaultLogger().debug(logTag, "Finished reading backend trash operations")
    }
}
