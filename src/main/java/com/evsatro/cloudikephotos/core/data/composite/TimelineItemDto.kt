/*
 * Maps one timeline row, read as plain columns, into the PhotoItem model. toPhotoItem copies most
 * fields through unchanged and converts the stored strings: mediaType goes through
 * PhotoItem.MediaType.parse, fileLocalId becomes a content URI, and uploadStatus is matched
 * against PhotoMasterEntity.UploadStatus names so that seven stored states collapse into four
 * PhotoItem states.
 */
package com.evsatro.cloudikephotos.core.data.composite

import android.content.ContentUris
import android.net.Uri
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.util.removeJwtParam

data class TimelineItemDto(
    val id: Long,
    val backendId: String?,
    val userId: Long?,
    val createdOrigAt: Long,
    val updatedAt: Long?,
    val description: String?,
    val mediaType: String,
    val width: Int,
    val height: Int,
    val previewUrl: String?,
    val smallUrl: String?,
    val middleUrl: String?,
    val size: Long,
    val localPath: String?,
    val fileLocalId: Long?,
    val uploadStatus: String?
) {
    /**
     * URLs pass through removeJwtParam before reaching PhotoItem. The content URI is built only
     * when fileLocalId is set and the media type resolves to a container with a contentUri;
     * otherwise it stays null.
     */
    fun toPhotoItem() = PhotoItem(
        id,
        backendId,
        userId,
        createdOrigAt,
        updatedAt,
        description,
        PhotoItem.MediaType.parse(mediaType),
        width,
        height,
        previewUrl?.removeJwtParam(),
        smallUrl?.removeJwtParam(),
        middleUrl?.removeJwtParam(),
        size,
        localPath,
        fileLocalId?.let { localId ->
            mediaType.let { LocalMediaTypeContainer.fromMediaType(mediaType) }
                ?.contentUri?.let { ContentUris.withAppendedId(it, localId) }
        },
        uploadStatus.let {
            // The match is on exact enum constant names of PhotoMasterEntity.UploadStatus. Any
            // other string, and also a null uploadStatus, reaches the else branch and throws
            // IllegalStateException out of toPhotoItem.
            when (it) {
                PhotoMasterEntity.UploadStatus.PENDING.name -> PhotoItem.UploadStatus.PENDING
                // Interrupted and confirming uploads are shown to the UI as still uploading,
                // alongside active ones.
                PhotoMasterEntity.UploadStatus.UPLOADING.name,
                PhotoMasterEntity.UploadStatus.INTERRUPTED.name,
                PhotoMasterEntity.UploadStatus.CONFIRMING.name -> PhotoItem.UploadStatus.UPLOADING
                PhotoMasterEntity.UploadStatus.DONE.name -> PhotoItem.UploadStatus.DONE
                // Recoverable and permanent failures both become the single ERROR state.
                PhotoMasterEntity.UploadStatus.ERROR.name,
                PhotoMasterEntity.UploadStatus.PERMANENT_ERROR.name -> PhotoItem.UploadStatus.ERROR
                else -> throw IllegalStateException("Unknown upload status $it")
            }
        }
    )
}
