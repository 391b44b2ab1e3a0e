/*
 * Blocks until every given operation reports state "done". It polls the server's operation list
 * over the time window spanned by the operations' creation dates. Each pass pages through results,
 * stops at the first page with an unfinished operation, sleeps 500 ms and starts again from the
 * first page. As a CompletableOnSubscribe, its loop runs on the subscribing thread. It completes
 * when all are done, fails if the sleep is interrupted, and returns silently once disposed.
 */
package com.evsatro.cloudikephotos.core.timeline.operations

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationDto
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class OperationsWaiter(
    private val operations: List<PhotoOperationDto>,
    private val userId: String,
    private val isTrash: Boolean,
    private val evsatroService: PhotosApi
) : CompletableOnSubscribe {
    /**
     * Trash waiters log under a suffixed tag so the two kinds can be told apart.
     */
    private val tag = "PhWaitOpersTimeline" + if (isTrash) "Tr" else ""

    override fun subscribe(emitter: CompletableEmitter) {
        Logger.getDefaultLogger().info(tag, "Start waiting for operations to complete for user $userId")
        // The list must be non-empty, or the !! throws. For example, createdAt values 10, 30 and
        // 20 give bounds 10 and 30 for the range query.
        val minCreatedDate = operations.minByOrNull { it.createdAt }!!.createdAt
        val maxCreatedDate = operations.maxByOrNull { it.createdAt }!!.createdAt
        // Only these ids are checked; other operations in the same window are ignored.
        val operationIds = operations.map { it.id }
        // Each pass restarts from the first page, so operations already seen as done are read
        // again.
        while (true) {
            var nextPageUrl: String? = null
            var allIsDone = false
            // Pages are read only while every operation seen so far is done
            do {
                val result =
                    (if (isTrash) {
                        // The first request of a pass uses the date-range query. Later pages
                        // follow the next link returned by the server.
                        if (nextPageUrl == null) {
                            evsatroService.getTrashOperationsRange(
                                PhotoManager.token, userId,
                                500,
                                minCreatedDate, maxCreatedDate
                            )
                        } else {
                            evsatroService.fetchOperationsByUrl(
                                PhotoManager.token,
                                nextPageUrl
                            )
                        }
                    } else {
                        if (nextPageUrl == null) {
                            evsatroService.getPhotoOperations(
                                PhotoManager.token, userId,
                                500,
                                minCreatedDate, maxCreatedDate
                            )
                        } else {
                            evsatroService.fetchOperationsByUrl(
                                PhotoManager.token,
                                nextPageUrl
                            )
                        }
                    }).withRetry().mapRestErrors().awaitResult()
                // awaitResult blocks until the response arrives. If the subscriber disposed in the
                // meantime, the loop exits without calling onComplete or onError.
                if (emitter.isDisposed) {
                    Logger.getDefaultLogger().info(tag, "Waiting for operations is cancelled")
                    return
                }
                val list = result.embedded.operations
                val filteredList = list.filter { (it.id in operationIds) }
                // all on an empty list is true, so a page holding none of the ids counts as done
                // and paging continues.
                allIsDone = filteredList.all { (it.state == "done") }
                if (!allIsDone) {
                    Logger.getDefaultLogger().info(tag, "Not all operations done, operations: $filteredList")
                }
                // A missing next link ends paging; if everything was done, the wait is over.
                nextPageUrl = result.links.next?.href
            } while (allIsDone && nextPageUrl != null)
            // An unfinished operation on any page causes a 500 ms pause and a full new pass, with
            // no limit on the number of passes.
            if (!allIsDone) {
                try {
                    Logger.getDefaultLogger().info(tag, "Waiting for 500 millis")
                    Thread.sleep(500L)
                } catch (e: InterruptedException) {
                    Logger.getDefaultLogger().info(tag, "Waiting for operations is cancelled")
                    // An interrupted sleep fails the Completable with the InterruptedException.
                    emitter.onError(e)
                    return
                }
            } else {
                break
            }
        }
        Logger.getDefaultLogger().info(tag, "All operations done")
        emitter.onComplete()
    }

}
