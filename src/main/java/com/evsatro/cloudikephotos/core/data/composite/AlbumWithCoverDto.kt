/*
 * Combines an album row with its optional cover photo and that photo's attribute row, and converts
 * them into an AlbumItem. The cover becomes a PhotoItem only when both the photo row and the
 * attribute row are present. The album fields are copied across one to one.
 */
package com.evsatro.cloudikephotos.core.data.composite

import android.content.ContentUris
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer

data class AlbumWithCoverDto(
    val album: AlbumEntity,
    val cover: PhotoMasterEntity?,
    val coverAttr: PhotoAttrEntity?
) {
    fun toAlbumItem(): AlbumItem {
        return AlbumItem(
            id = album.id,
            cover = if (cover == null || coverAttr == null) null
            else cover.run {
                // Identity, timestamps, description and URLs come from the master row, with
                // createdAt taken from createdOrigAt. Media type, size, dimensions and local file
                // data come from the attribute row.
                PhotoItem(
                    id = autoId,
                    backendId = backendId,
                    userId = userId,
                    createdAt = createdOrigAt,
                    updatedAt = updatedAt,
                    description = description,
                    mediaType = PhotoItem.MediaType.parse(coverAttr.mediaType),
                    width = coverAttr.width,
                    height = coverAttr.height,
                    previewUrl = previewUrl,
                    thumbSmallUrl = thumbSmallUrl,
                    thumbMiddleUrl = thumbMiddleUrl,
                    size = coverAttr.size,
                    localPath = coverAttr.filePath,
                    localUri = coverAttr.fileLocalId?.let {
                        // A URI is built only when a local file id exists and the media type maps
                        // to a container with a content URI. For example, id 42 appends /42 to
                        // that URI; otherwise localUri stays null.
                        LocalMediaTypeContainer.fromMediaType(coverAttr.mediaType)?.contentUri?.let { uri ->
                            ContentUris.withAppendedId(uri, it)
                        }
                    },
                    uploadStatus = PhotoItem.UploadStatus.DONE,
                )
            },
            createdAt = album.createdAt,
            updatedAt = album.updatedAt,
            description = album.description,
            type = AlbumItem.AlbumType.fromValue(album.type),
            sharedHash = album.sharedHash,
            isSharedForEdit = album.isSharedForEdit,
            sharedLink = album.sharedLink,
            photoCount = album.photoCount,
            firstPhotoCreatedAt = album.firstPhotoCreatedAt,
            lastPhotoCreatedAt = album.lastPhotoCreatedAt,
        )
    }
}
