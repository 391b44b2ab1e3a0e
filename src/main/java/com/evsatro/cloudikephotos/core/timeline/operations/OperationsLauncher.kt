/*
 * Submits a photo or trash action for a list of urls as server-side operations and can then wait
 * until they finish. Each posted chunk yields one operation record. The records are grouped and
 * handed to OperationsWaiter, which polls the server until they are done.
 */
package com.evsatro.cloudikephotos.core.timeline.operations

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationCreateReq
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationDto
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * At most four posts and four waits run at once, and since delayErrors is false the first error
 * ends the whole Completable. With 250 urls the chunks are 100, 100 and 50, giving three
 * operations that fit in one group of 16, so one waiter runs. An empty list completes without any
 * request.
 */
fun runBatchedOperations(
    userId: String,
    action: String,
    urlList: List<String>,
    isTrash: Boolean,
    evsatroService: PhotosApi,
    shouldWait: Boolean
): Completable {
    // Posts the urls in chunks of 100, then waits for the created operations in groups of 16
    return Flowable.fromIterable(urlList.chunked(100))
        .flatMapSingle({ postOperationsBatch(isTrash, evsatroService, userId, action, it) }, false, 4)
        .buffer(16)
        .flatMapCompletable({ waitForOperationsBatch(shouldWait, userId, isTrash, evsatroService, it) }, false, 4)
}

/**
 * Picks the trash or photo endpoint by isTrash and sends the same request body to either. The
 * PhotoManager token is read when this chunk is posted, and the shared helpers retry the call and
 * map its REST errors.
 */
private fun postOperationsBatch(
    isTrash: Boolean,
    evsatroService: PhotosApi,
    userId: String,
    action: String,
    urlChunk: List<String>
): Single<PhotoOperationDto> {
    return if (isTrash) {
        evsatroService.postTrashOperations(
            PhotoManager.token,
            userId,
            PhotoOperationCreateReq(
                action,
                urlChunk
            )
        )
    } else {
        evsatroService.postPhotoOperations(
            PhotoManager.token,
            userId,
            PhotoOperationCreateReq(
                action,
                urlChunk
            )
        )
    }.withRetry().mapRestErrors()
}

/**
 * When shouldWait is false every group completes at once, so the launch finishes as soon as all
 * chunks are posted. Otherwise the waiter's blocking poll loop runs on the thread that subscribes
 * to it.
 */
private fun waitForOperationsBatch(
    shouldWait: Boolean,
    userId: String,
    isTrash: Boolean,
    evsatroService: PhotosApi,
    operations: List<PhotoOperationDto>
): Completable {
    return if (shouldWait) {
        Completable.create(
            OperationsWaiter(
                operations,
                userId,
                isTrash,
                evsatroService)
        )
    } else {
        Completable.complete()
    }
}
