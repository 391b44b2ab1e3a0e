/*
 * Reads every album page from the backend for the given suggestion ids and writes each page into
 * the local search index, as the body of an RxJava Completable. subscribe runs readAlbums and
 * turns a normal return into onComplete and any thrown exception into onError. readAlbums requests
 * the first page with a filter, then follows each page's next link until a page has none. It
 * checks the emitter for disposal before each request and again before each database write.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.AlbumDto
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class AlbumBackendReader(
    private val suggestionIds: List<String>,
    private val cloudOnly: Boolean,
    evsatroService: PhotosApi,
    private val db: PhotoDatabase,
) : CompletableOnSubscribe {
    companion object {
        /**
         * One shared empty list, passed as the third argument of every first-page request.
         */
        private val EMPTY_LIST: List<String> = listOf()
    }

    private val cloudService: PhotosApi = evsatroService

    /**
     * The suffix depends on cloudOnly, so log lines from the two variants stay apart.
     */
    private val logTag = "PhSearchAlbumRead" + cloudOnly.toFlagSuffix()

    override fun subscribe(emitter: CompletableEmitter) {
        Logger.getDefaultLogger().debug(logTag, "Start reading from backend on ${Thread.currentThread().name}")
        try {
            readAlbums(emitter)
            // Also reached when the loop stopped because of disposal; a disposed emitter drops the
            // completion.
            emitter.onComplete()
        } catch (t: Throwable) {
            emitter.onError(t)
        } finally {
            Logger.getDefaultLogger().debug(logTag, "Finished reading from backend")
        }
    }

    private fun readAlbums(emitter: CompletableEmitter) {
        var albumDataFetched: List<AlbumDto>
        // count and watcherTime only feed the summary logs: albums fetched across all pages, and
        // milliseconds spent in replaceItems.
        var count = 0
        var watcherTime = 0L
        var nextToGet: String? = null
        do {
            // Checked before the request so that no network call starts once the subscriber has
            // gone.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().debug(logTag, "Reading backend cancelled")
                break
            }
            // First page is requested by filter, following pages by their link
            val albumsResponse =
                (if (nextToGet == null) {
                    cloudService.getAlbumsFirst(
                        PhotoManager.token,
                        PhotoManager.getUserOrFamilyId(cloudOnly),
                        EMPTY_LIST,
                        100,
                        suggestionIds,
                    )
                } else {
                    cloudService.fetchAlbumsByUrl(PhotoManager.token, nextToGet)
                }).withRetry()
            // Any exception from the request or its mapping leaves readAlbums and reaches the
            // catch in subscribe.
            val albumDataDto = albumsResponse.mapRestErrors().awaitResult()
            albumDataFetched = albumDataDto.embedded.albums
            Logger.getDefaultLogger().info(logTag, "Albums read: ${albumDataFetched.size}")
            count += albumDataFetched.size
            // Checked again after the fetch, so a page that arrives after cancellation is not
            // written to the database.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().debug(logTag, "Reading backend cancelled")
                break
            }
            val beforeWatcher = System.currentTimeMillis()
            // Each page is written on its own, so a cancel or error partway through leaves the
            // earlier pages in the database.
            SearchIndexManager.replaceItems(albumDataFetched, db)
            watcherTime += System.currentTimeMillis() - beforeWatcher
            // A null next link ends the loop: with three pages where only the first two carry a
            // next link, exactly three requests are made.
            nextToGet = albumDataDto.links.next?.href
        } while (nextToGet != null)

        Logger.getDefaultLogger().info(logTag, "Total albums read: $count")
        Logger.getDefaultLogger().warn(logTag, "Update albums in db took $watcherTime")
    }
}
