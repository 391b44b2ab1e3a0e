package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.remote.dto.MediaItemDto

/**
 * id is the local row id and backendId is the server id from the dto. Any mediaType other than
 * "video", in any case, maps to PHOTO. Items built here are always marked DONE.
 */
internal fun MediaItemDto.toPhotoItem(id: Long): PhotoItem {
    return PhotoItem(
        id = id,
        backendId = this.id,
        userId = this.userId,
        dateOriginal = this.createdOriginal,
        dateCreated = this.updatedAt,
        descriptor = this.description,
        mediaType = when (this.mediaType.lowercase()) {
            "image" -> PhotoItem.MediaType.PHOTO
            "video" -> PhotoItem.MediaType.VIDEO
            else -> PhotoItem.MediaType.PHOTO
        },
        width = this.width,
        height = this.height,
        linkPreview = this.links?.imagePreview?.href,
        linkSmall = this.links?.imageSmall?.href,
        linkMiddle = this.links?.imageMiddle?.href,
        dataSize = this.dataSize,
        null,
        null,
        uploadStatus = PhotoItem.UploadStatus.DONE,
    )
}
