package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.net.Uri
import android.provider.MediaStore
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity

/**
 * The MediaStore collection that local items of each media type are read from.
 */
enum class LocalMediaTypeContainer(val mediaType: PhotoAttrEntity.MediaType, val contentUri: Uri) {
    PHOTO(PhotoAttrEntity.MediaType.PHOTO, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
    VIDEO(PhotoAttrEntity.MediaType.VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

    companion object {
        /** The container for a stored media type name, or null for an unknown name. */
        fun fromMediaType(mediaType: String): LocalMediaTypeContainer? =
            values().firstOrNull { it.mediaType.name.equals(mediaType, ignoreCase = true) }
    }
}
