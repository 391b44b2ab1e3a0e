/*
 * Refreshes one album from the backend and emits its locally stored row. The album properties are
 * fetched and saved first, and the work stops there on disposal or PROPERTIES_ONLY. Otherwise it
 * calls deleteByAlbum and pages through the album items: 500 on the first request, then each next
 * link. Photos and album links are written in a throttled database block, and the newest item
 * updatedAt is recorded in preferences. After the last page, unless disposed, it calls
 * deleteByAlbumId and reads the album back. A null row becomes AlbumNotFoundException, and any
 * thrown error goes to tryOnError.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendSyncHelper
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import kotlin.math.max

class FetchAlbumContentOnSubs constructor(
    private val albumId: String,
    private val refreshMode: RefreshMode,
    private val family: Boolean,
    private val evsatroService: PhotosApi,
    private val database: PhotoDatabase,
) : SingleOnSubscribe<AlbumEntity> {

    private val logTag = "PhFetchAlbumContent${family.toFlagSuffix()}"

    override fun subscribe(emitter: SingleEmitter<AlbumEntity>) {
        Logger.getDefaultLogger().info(logTag, "Start reading album from backend '$albumId', refreshMode $refreshMode")
        try {
            val album = fetchAlbum(emitter)
            album?.let {
                emitter.onSuccess(it)
            } ?: emitter.tryOnError(AlbumNotFoundException(albumId))

        } catch (ex: Throwable) {
            emitter.tryOnError(ex)
        } finally {
            Logger.getDefaultLogger().info(logTag, "Finished reading album from backend $albumId")
        }
    }

    @Throws(InterruptedException::class)
    private fun fetchAlbum(emitter: SingleEmitter<AlbumEntity>): AlbumEntity? {
        var nextPage: String? = null

        // Blocks until the retried call returns, and throws on failure, which subscribe catches.
        val albumDto = (evsatroService.getAlbum(
                PhotoManager.token, PhotoManager.getUserOrFamilyId(family), albumId,
            ).withRetry().mapRestErrors()).awaitResult()

        val albumDao = database.albumDao()

        database.runThrottled {
            AlbumEntityMapper.saveAlbums(listOf(albumDto), albumDao)
        }

        // After the properties are saved, a disposed subscriber gets the current row without
        // touching album content.
        if (emitter.isDisposed) {
            Logger.getDefaultLogger().info(logTag, "Reading album from backend cancelled '$albumId'")
            return albumDao.getAlbum(albumId)
        }

        // INCREMENTAL and FULL take the same path below; only PROPERTIES_ONLY is treated
        // differently.
        if (refreshMode == RefreshMode.PROPERTIES_ONLY) {
            return albumDao.getAlbum(albumId)
        }

        val albumContentDao = database.localFileDao()

        albumContentDao.deleteByAlbum(albumId)

        // Largest item updatedAt seen across all pages; 0 means none has been seen yet.
        var maxAlbumContentUpdatedAt = 0L
        do {
            val apiCall = if (nextPage == null) {
                evsatroService.getAlbumPhotosFirst(
                    PhotoManager.token, PhotoManager.getUserOrFamilyId(family),
                    albumId, limit = 500
                )
            } else {
                evsatroService.fetchAlbumItemsByUrl(PhotoManager.token, nextPage)
            }
            val photoList = (apiCall.withRetry().mapRestErrors()).awaitResult()
            val mediaItems = photoList.embedded.photos

            Logger.getDefaultLogger().info(logTag, "Photos read: ${mediaItems.size}, album '$albumId'")

            val opCount = mediaItems.size
            var updateTime = 0L
            // t0 is taken before runThrottled and t1 inside it, so their gap is the time spent
            // waiting for and opening the transaction. For example, a transaction of 120 ms with
            // 90 ms of updates gives 30 ms of overhead.
            val t0 = System.currentTimeMillis()
            database.runThrottled {
                val t1 = System.currentTimeMillis()

                BackendSyncHelper.updateItems(mediaItems, false, database.photoMasterDao())
                AlbumContentLinker.linkMediaItems(albumId, mediaItems, albumContentDao)
                updateTime = System.currentTimeMillis() - t1
            }
            val transactionTime = System.currentTimeMillis() - t0
            Logger.getDefaultLogger().debug(logTag, "DB transaction took $transactionTime; updatePhotosAndLinks took $updateTime; transaction overhead time: ${transactionTime - updateTime}")

            // For example, a page with updatedAt values 5, 9 and 7 yields 9, which is then
            // compared with earlier pages.
            mediaItems.fold(0L) { acc, mc -> max(acc, mc.updatedAt) }.let {
                maxAlbumContentUpdatedAt = max(maxAlbumContentUpdatedAt, it)
            }

            // Written after every page, so progress is kept even if a later page fails; skipped
            // while no positive updatedAt has been seen.
            if (maxAlbumContentUpdatedAt > 0) {
                PhotoManager.getPrefs(family)
                    .setAlbumPhotosLastUpdatedAt(albumId, maxAlbumContentUpdatedAt)
            }

            // The loop ends on the first page without a next link.
            nextPage = photoList.links.next?.href
        } while (nextPage != null)

        // Disposal is not checked inside the page loop, so every page is still read; only this
        // final delete is skipped.
        if (!emitter.isDisposed) {
            albumContentDao.deleteByAlbumId(albumId)
        }

        Logger.getDefaultLogger().info(logTag, "Album reading done '$albumId'")
        return albumDao.getAlbum(albumId)
    }

    enum class RefreshMode {
        PROPERTIES_ONLY,
        INCREMENTAL,
        FULL
    }
}
