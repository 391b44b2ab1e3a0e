/*
 * Reloads the local album table from the backend as a Completable source. Subscribing clears the
 * table, then pages through the album list and saves each page through AlbumEntityMapper inside
 * db.runThrottled. The shared flag picks the user or family id for the first request. Later pages
 * follow each response's next link until none is left or the subscriber disposes. After an
 * uncancelled run, AlbumEntityMapper.deleteAllAlbums runs once, and the time spent in database
 * writes is logged.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class AlbumsFetcher(
    private val shared: Boolean,
    private val evsatroService: PhotosApi,
    private val db: PhotoDatabase
) : CompletableOnSubscribe {

    private val tag = "PhFetchAlbums" + shared.toFlagSuffix()

    /**
     * Work runs synchronously on the subscribing thread, and onComplete is reached after a
     * cancelled run too; tryOnError keeps an error raised after disposal from being delivered.
     */
    override fun subscribe(emitter: CompletableEmitter) {
        Logger.getDefaultLogger().verbose(tag, "Start reading from backend")
        try {
            readAlbums(emitter)
            emitter.onComplete()
        } catch (t: Throwable) {
            emitter.tryOnError(t)
        } finally {
            Logger.getDefaultLogger().verbose(tag, "Finished reading from backend")
        }
    }

    private fun readAlbums(emitter: CompletableEmitter) {

        val albumDao = db.albumDao()
        // Cleared before the first request, so if a later page throws, the table keeps only the
        // pages saved before the failure.
        albumDao.deleteAll()

        var totalDuration = 0L
        var totalCount = 0
        var nextPageUrl: String? = null

        do {
            // Only the first request sends the owner id, album types and page size 100; later
            // requests use just the token and the next link.
            var call = if (nextPageUrl == null)
                evsatroService
                    .getAlbumsFirst(
                        PhotoManager.token,
                        PhotoManager.getUserOrFamilyId(shared),
                        albumTypes,
                        100
                    )
            else
                evsatroService
                    .fetchAlbumsByUrl(
                        PhotoManager.token,
                        nextPageUrl
                    )

            call = call.withRetry()

            val albumListDto = call.mapRestErrors().awaitResult()

            // Disposal is checked only after a page arrives, so a page received after cancelling
            // is not saved.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().verbose(tag, "Reading backend cancelled")
                break
            }

            val albums = albumListDto.embedded.albums

            Logger.getDefaultLogger().info(tag, "Albums read: ${albums.size}")

            totalCount += albums.size

            // Timing covers only the database write, not the network call.
            var start = System.currentTimeMillis()

            db.runThrottled {
                AlbumEntityMapper.saveAlbums(albums, albumDao)
            }

            totalDuration += (System.currentTimeMillis() - start)

            // Example: pages of 100, 100 and 50 albums end with a null next link and a totalCount
            // of 250.
            nextPageUrl = albumListDto.links.next?.href

        } while (nextPageUrl != null)

        if (!emitter.isDisposed) {
            val start = System.currentTimeMillis()

            db.runThrottled {
                AlbumEntityMapper.deleteAllAlbums(albumDao)
            }

            totalDuration += (System.currentTimeMillis() - start)
        }

        Logger.getDefaultLogger().info(tag, "Total albums read: $totalCount")
        Logger.getDefaultLogger().debug(tag, "Update albums in db took $totalDuration")
    }

    companion object {
        /**
         * Enum names are lowercased, so SIMPLE becomes "simple"; the list is sent only with the
         * first page request.
         */
        private val albumTypes = listOf(
            AlbumItem.AlbumType.SIMPLE.name.lowercase(),
            AlbumItem.AlbumType.SHARED.name.lowercase(),
            AlbumItem.AlbumType.SMART.name.lowercase()
        )
    }
}
