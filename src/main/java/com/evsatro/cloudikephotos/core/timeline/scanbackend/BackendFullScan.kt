package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.prefs.Preferences
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

/**
 * Full scan of photos (or trash) from the backend.
 *
 * Marks all items as non-existing, reads all data over API one page at a time and
 * writes each page to the DB in a throttled transaction, then marks the items that
 * are still non-existing as deleted. When not cancelled, the last-updated timestamps
 * for photos or trash in preferences are advanced to the newest item read.
 */
internal class BackendFullScan(
    private val isTrash: Boolean,
    private val isMainAccount: Boolean,
    private val evsatroService: PhotosApi
) : CompletableOnSubscribe {
    /**
     * Assigned first thing in subscribe; the helper methods read it, so they must only run from
     * inside subscribe.
     */
    private lateinit var emitter: CompletableEmitter
    private val logTag = "PhScanBk" + (if (isTrash) "Trash" else "Photo") + "Full" +
            isMainAccount.toFlagSuffix()
    /**
     * Summed across all three steps and never reset, so subscribing this instance again adds onto
     * the earlier total.
     */
    private var dbUpdateTime = 0L
    private val timestamps: Preferences = PhotoManager.getPrefs(isMainAccount)
    private val database: PhotoDatabase = PhotoManager.getDatabase(isMainAccount)

    override fun subscribe(emitter: CompletableEmitter) {
        this.emitter = emitter

        Logger.getDefaultLogger().info(logTag, "Start reading from backend")

        val benchmarkStartTime = System.currentTimeMillis()

        // Order matters: markNonExistingDeleted runs only after every page has been read. It and
        // each helper return early when emitter.isDisposed is true, so a run stopped mid-read never
        // reaches the delete step for items not yet read.
        try {
            markAllNonExisting()
            readAllPhotos()
            markNonExistingDeleted()

            val benchmarkTotalTime = System.currentTimeMillis() - benchmarkStartTime

            // aa_() is still called when emitter.isDisposed is true; only the log differs.
            if (emitter.isDisposed)
                Logger.getDefaultLogger().debug(logTag, "#benchmark-backend NOTE scan was cancelled")

            Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Total db update time $dbUpdateTime")
            Logger.getDefaultLogger().debug(logTag, "Backend scan took $benchmarkTotalTime")
            emitter.onComplete()
        } catch (e: Throwable) {
            Logger.getDefaultLogger().error(logTag, "Error reading from backend", e)
            emitter.tryOnError(e)
        } finally {
            Logger.getDefaultLogger().info(logTag, "Finished reading from backend")
        }
    }

    private fun markAllNonExisting() {
        if (emitter.isDisposed) return

        val start = System.currentTimeMillis()
        if (isTrash) database.photoMasterDao().clearExtras()
        else database.photoMasterDao().clearCache()

        val benchmarkTime = System.currentTimeMillis() - start
        Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Mark all non existing took $benchmarkTime")
        dbUpdateTime += benchmarkTime
    }

    private fun markNonExistingDeleted() {
        if (emitter.isDisposed) return

        val start = System.currentTimeMillis()
        if (isTrash) database.photoMasterDao().deleteAllAttrs()
        else database.photoMasterDao().resetAll()

        val benchmarkTime = System.currentTimeMillis() - start
        Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Mark non existing deleted took $benchmarkTime")
        dbUpdateTime += benchmarkTime
    }

    private fun readAllPhotos() {
        if (emitter.isDisposed) return

        var totalPhotosAdded = 0
        var benchmarkUpdatePhotosInDb = 0L
        var lastUpdateAt = 0L
        var nextPageUrl: String? = null

        while (true) {
            // Both lower bounds are null, so the whole collection is read; the first call has no
            // URL and later calls follow the previous page's next href.
            val photosResult = fetchPhotoPage(
                evsatroService, isMainAccount, isTrash, null, null, nextPageUrl
            )

            // Checked after the fetch, so a page already fetched is dropped without being written.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(logTag, "Reading backend cancelled")
                break
            }

            val photos = photosResult.embedded.items
            val photosAdded = photos.size
            var benchmarkUpdatePhotos = 0L
            Logger.getDefaultLogger().debug(logTag, "Photos read: $photosAdded")
            totalPhotosAdded += photosAdded

            val benchmarkStart = System.currentTimeMillis()

            // Update the page inside a throttled DB transaction, timing the update itself.
            database.runThrottled {
                val benchmarkStart1 = System.currentTimeMillis()
                BackendSyncHelper.updateItems(photos, isTrash, database.photoMasterDao())
                benchmarkUpdatePhotos = System.currentTimeMillis() - benchmarkStart1
            }

            val benchmarkPageTransactionTime = System.currentTimeMillis() - benchmarkStart
            Logger.getDefaultLogger().debug(logTag, "#benchmark-backend Items added so far: $totalPhotosAdded;" +
                    " Items added now: $photosAdded")
            // Overhead is the whole transaction minus the update, e.g. 120 ms - 100 ms = 20 ms
            // spent in runThrottled itself.
            Logger.getDefaultLogger().debug(logTag, "#benchmark-backend DB transaction took $benchmarkPageTransactionTime;" +
                    " updatePhotos took $benchmarkUpdatePhotos; transaction overhead time:" +
                    " ${benchmarkPageTransactionTime - benchmarkUpdatePhotos}")
            benchmarkUpdatePhotosInDb += benchmarkPageTransactionTime

            // The page is already written here, but its updatedAt values are not counted; that is
            // harmless because the preferences are left alone when emitter.isDisposed is true.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(logTag, "Reading backend cancelled")
                break
            }

            // Running maximum over every page, e.g. current 8 and page values 5, 9, 7 give 9. It
            // starts at 0, so an empty result leaves the preferences as they were.
            photos.forEach { photo ->
                lastUpdateAt = maxOf(lastUpdateAt, photo.updatedAt)
            }

            val next = photosResult.links.next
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
        Logger.getDefaultLogger().debug(logTag, "Last updated photos at $lastUpdateAt")

        dbUpdateTime += benchmarkUpdatePhotosInDb

        // Advancing only after a full read keeps a later incremental scan from starting past items
        // this run never saw.
        if (emitter.isDisposed) return

        // maxOf keeps each timestamp from moving backwards. For trash, the operations created-at
        // cursor is also raised to the newest item updatedAt, so the next trash operations read
        // starts no earlier than that.
        if (isTrash) {
            timestamps.photoTrashLastUpdatedAt =
                maxOf(timestamps.photoTrashLastUpdatedAt, lastUpdateAt)
            timestamps.photoTrashOperationsLastCreatedAt =
                maxOf(timestamps.photoTrashOperationsLastCreatedAt, lastUpdateAt)
            Logger.getDefaultLogger().debug(logTag, "New trashLastUpdatedAt ${timestamps.photoTrashLastUpdatedAt}")
            Logger.getDefaultLogger().debug(logTag, "New trashOperationsLastCreatedAt ${timestamps.photoTrashOperationsLastCreatedAt}")
        } else {
            timestamps.photosLastUpdatedAt =
                maxOf(timestamps.photosLastUpdatedAt, lastUpdateAt)
            timestamps.operationsLastUpdatedAt =
                maxOf(timestamps.operationsLastUpdatedAt, lastUpdateAt)
            Logger.getDefaultLogger().debug(logTag, "New photosLastUpdatedAt ${timestamps.photosLastUpdatedAt}")
            Logger.getDefaultLogger().debug(logTag, "New operationsLastCreatedAt ${timestamps.operationsLastUpdatedAt}")
        }
    }
}
