/*
 * Adds photos to an album on the backend in batches, then emits the album as stored in the local
 * database. Each subscription sends one "add_items" operation request for every 100 photo ids.
 * Each source is a full item URL built from the base URL and the user or family id. It then starts
 * an OperationsWaiter from the first operation's creation time and finally reads the album through
 * the album DAO. An empty id list skips the network entirely, and a missing album ends in
 * AlbumNotFoundException.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationCreateReq
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class AddPhotosToAlbum(
    private val albumId: String,
    private val photoIds: List<String>,
    private val family: Boolean,
    private val evsatroService: PhotosApi,
    private val database: PhotoDatabase
) : SingleOnSubscribe<AlbumEntity> {

    private val logTag = "PhAddPhotos${family.toFlagSuffix()}"

    override fun subscribe(emitter: SingleEmitter<AlbumEntity>) {
        Logger.getDefaultLogger().info(logTag, "Adding photos to album '$albumId', photos: $photoIds")

        // Returning early here matters: with no chunks, firstOperation would stay null and the !!
        // below would throw.
        if (photoIds.isEmpty()) {
            emitAlbum(emitter)
            return
        }

        // Only the first chunk's operation is kept; its createdAt is the starting point handed to
        // OperationsWaiter.
        var firstOperation: PhotoOperationDto? = null

        val userOrFamilyId = PhotoManager.getUserOrFamilyId(family)
        // Trailing slashes are trimmed so the join never doubles '/'. The userId placeholder is
        // filled once here, and itemId is filled per photo below.
        val mediaItemUrlTemplate =
            (PhotoManager.baseUrl.trimEnd('/') + "/api/2/users/{userId}/photos/items/{itemId}")
                .replace("{userId}", userOrFamilyId)

        // For example, 250 ids give chunks of 100, 100 and 50, so three requests.
        for (chunk in photoIds.chunked(100)) {
            val request = PhotoOperationCreateReq(
                action = "add_items",
                sources = chunk.map { mediaItemUrlTemplate.replace("{itemId}", it) }
            )

            // awaitResult blocks this thread until the retried call finishes; an exception thrown
            // here leaves subscribe, and Single.create reports it as an error.
            val operation = (evsatroService.postAlbumOperations(
                    PhotoManager.token, userOrFamilyId, albumId, request
                ).withRetry().mapRestErrors()).awaitResult()

            Logger.getDefaultLogger().info(logTag, "Chunk of photos added to album '$albumId', backend operation: $operation")

            if (firstOperation == null) {
                firstOperation = operation
            }

            // Disposal is checked only after a chunk is sent, so chunks already posted stay
            // applied and the waiter is still started.
            if (emitter.isDisposed) {
                break
            }
        }

        // Subscribed with no result handlers.
        Completable.create(
            OperationsWaiter(albumId, firstOperation!!.createdAt, family, evsatroService)
        ).subscribe()

        emitAlbum(emitter)
    }

    /**
     * Success and failure both depend only on whether the album row exists locally.
     */
    private fun emitAlbum(emitter: SingleEmitter<AlbumEntity>) {
        database.albumDao().getAlbum(albumId)?.let {
            Logger.getDefaultLogger().info(logTag, "All photos added to album '$albumId'")
            emitter.onSuccess(it)
        } ?: run {
            Logger.getDefaultLogger().warn(logTag, "Album not found '$albumId'")
            emitter.onError(AlbumNotFoundException(albumId))
        }
    }
}
