/*
 * Blocks the subscribing thread of a Completable until the server reports every operation on one
 * album, from the given timestamp on, in state "done". Each round asks for the first page with
 * getAlbumOperations, then follows each page's next link through fetchStatusByUrl. A page with an
 * unfinished operation ends the round, and a 500 ms sleep and a new round from the first page
 * follow. Completion is emitted once a full walk finds nothing pending, and disposal or
 * interruption stops the loop.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class OperationsWaiter(
    private val albumId: String,
    private val timestamp: Long,
    private val isShared: Boolean,
    private val evsatroService: PhotosApi
) : CompletableOnSubscribe {

    companion object {
        private const val TAG = "PhWaitOpersAlbum"
    }

    /**
     * Tag used by every log line in this class; the suffix from toFlagSuffix varies with isShared.
     */
    private val logTag = TAG + isShared.toFlagSuffix()

    // Walks all pages of the album's operations and polls again every 500 ms until every one is done.
    override fun subscribe(emitter: CompletableEmitter) {
        Logger.getDefaultLogger().info(logTag, "Start waiting for operations to complete for album '$albumId'")
        do {
            var allOperationsDone = true
            // Reset to null on each round, so every poll starts again from the first page and not
            // where the last round stopped.
            var nextPageUrl: String? = null
            do {
                val request = evsatroService.run {
                    // Only the first page request carries the album id, the limit of 500 and
                    // tsBegin; later pages use the next URL from the previous response.
                    if (nextPageUrl == null) {
                        getAlbumOperations(
                            accessToken = PhotoManager.token,
                            userId = PhotoManager.getUserOrFamilyId(isShared),
                            albumId = albumId,
                            limit = 500,
                            tsBegin = timestamp)
                    } else {
                        fetchStatusByUrl(
                            accessToken = PhotoManager.token,
                            url = nextPageUrl
                        )
                    }
                }
                // The chain must yield its result before the next line, because dto is read right
                // away and the loop depends on it.
                val dto = request.withRetry().mapRestErrors().awaitResult()
                // Checked after each page, so a disposed subscriber ends the loop without
                // onComplete or onError being emitted.
                if (emitter.isDisposed) {
                    Logger.getDefaultLogger().info(logTag, "Waiting for operations is cancelled")
                    return
                }
                val operations = dto.embedded.operations
                // An empty page counts as done, since all on an empty list returns true.
                allOperationsDone = operations.all { operationDto ->
                    operationDto.state == "done"
                }
                if (!allOperationsDone) {
                    Logger.getDefaultLogger().info(logTag, "Not all operations done for album '$albumId', operations: $operations")
                }
                // A null next link ends the page walk. A page that is not done also ends it
                // through the loop condition, even when more pages remain.
                nextPageUrl = dto.links.next?.href
            } while (allOperationsDone && nextPageUrl != null)
            if (!allOperationsDone) {
                try {
                    Logger.getDefaultLogger().info(logTag, "Waiting for 500 millis, album '$albumId'")
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    Logger.getDefaultLogger().info(logTag, "Waiting for operations is cancelled")
                    // An interrupt during the sleep ends the wait with an error and not with
                    // completion.
                    emitter.onError(e)
                    return
                }
            }
        } while (!allOperationsDone)
        Logger.getDefaultLogger().info(logTag, "All operations done for album '$albumId'")
        emitter.onComplete()
    }
}
