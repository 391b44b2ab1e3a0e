/*
 * Single source that removes photos from an album on the backend, then emits that album's row from
 * the local database. Photo ids become item URLs built from baseUrl and the user or family id.
 * These are posted in chunks of 100 as delete_items album operations. It then blocks on
 * OperationsWaiter for the first chunk's operation before reading the album through albumDao; an
 * empty id list skips the backend entirely. Exceptions thrown by the calls leave subscribe and
 * reach the subscriber as errors through Single.create.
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

class RemovePhotosFromAlbum(
    private val albumId: String,
    private val photoIds: List<String>,
    private val local: Boolean,
    private val evsatroService: PhotosApi,
    private val db: PhotoDatabase
) : SingleOnSubscribe<AlbumEntity> {

    private val tag = "PhRemovePhotos" + local.toFlagSuffix()

    override fun subscribe(emitter: SingleEmitter<AlbumEntity>) {

        Logger.getDefaultLogger().info(tag, "Removing photos from album '$albumId', photos: $photoIds")

        // No request is sent and no OperationsWaiter is started; the currently stored album is
        // emitted.
        if (photoIds.isEmpty()) {
            emitAlbum(emitter)
            return
        }

        val userId = PhotoManager.getUserOrFamilyId(local)
        // Trailing slashes are trimmed, so a baseUrl ending in "/" still gives a single slash
        // before api; {userId} is filled once here and {itemId} per photo below.
        val urlPattern = (PhotoManager.baseUrl.trimEnd('/')
                + "/api/2/users/{userId}/photos/items/{itemId}")
            .replace("{userId}", userId)

        var operation: PhotoOperationDto? = null

        // Example: 250 ids become chunks of 100, 100 and 50, with one request each.
        for (chunkPhotoIds in photoIds.chunked(100)) {

            val itemUrls = chunkPhotoIds.map {
                urlPattern.replace("{itemId}", it)
            }

            val req = PhotoOperationCreateReq("delete_items", itemUrls)

            val chunkOperation = evsatroService
                .postAlbumOperations(
                    PhotoManager.token,
                    userId,
                    albumId,
                    req
                )
                .withRetry()
                .mapRestErrors()
                .awaitResult()

            Logger.getDefaultLogger().info(tag, "Chunk of photos removed from album '$albumId', backend operation: $chunkOperation")

            if (operation == null) {
                operation = chunkOperation
            }

            // Checked after each chunk's request, so chunks not yet sent are skipped once the
            // subscriber disposes.
            if (emitter.isDisposed) {
                break
            }
        }

        // only the first chunk's operation is waited for
        Completable.create(
            OperationsWaiter(
                albumId,
                operation!!.createdAt,
                local,
                evsatroService
            )
        ).blockingAwait()

        emitAlbum(emitter)
    }

    private fun emitAlbum(emitter: SingleEmitter<AlbumEntity>) {
        // Reads the local album row, not the backend; a missing row fails the Single with
        // AlbumNotFoundException.
        val album = db.albumDao().getAlbum(albumId)

        if (album == null) {
            Logger.getDefaultLogger().error(tag, "Album not found '$albumId'")
            emitter.onError(AlbumNotFoundException(albumId))
        } else {
            Logger.getDefaultLogger().info(tag, "All photos added to album '$albumId'")
            emitter.onSuccess(album)
        }
    }

}
