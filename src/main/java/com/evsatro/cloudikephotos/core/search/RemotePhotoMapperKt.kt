/*
 * Converts a backend media item into a local PhotoItem under a local id chosen by the caller,
 * marking it uploaded and without a local file.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.remote.dto.MediaItemDto

/**
 * Media types match case-insensitively: "Video" maps to VIDEO, while "image" and any unknown value
 * map to PHOTO. Each URL is null when links or that link entry is absent.
 */
internal fun MediaItemDto.toPhotoItem(id: Long): PhotoItem {
    return PhotoItem(
        id = id,
        backendId = this.id,
        userId = this.userId,
        createdAt = this.createdOriginal,
        updatedAt = this.updatedAt,
        description = this.description,
        mediaType = when (this.mediaType.lowercase()) {
            "image" -> PhotoItem.MediaType.PHOTO
            "video" -> PhotoItem.MediaType.VIDEO
            else -> PhotoItem.MediaType.PHOTO
        },
        width = this.width,
        height = this.height,
        previewUrl = this.links?.imagePreview?.href,
        thumbSmallUrl = this.links?.imageSmall?.href,
        thumbMiddleUrl = this.links?.imageMiddle?.href,
        size = this.dataSize,
        localPath = null,
        localUri = null,
        uploadStatus = PhotoItem.UploadStatus.DONE,
    )
}
