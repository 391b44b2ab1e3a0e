/*
 * Links one checksum, size and media type to lists of backend photos and local files; both lists
 * are var and can be swapped after creation.
 */
package com.evsatro.cloudikecleaner.core.data.dto

import com.evsatro.cloudikecleaner.core.data.types.MediaType

data class MediaNodeDto(
    val primaryKey: Long,
    val mediaType: MediaType,
    val checksum: String,
    val size: Long,
    var backendFiles: List<BackendPhotoDto>,
    var files: List<LocalMediaFileDto>,
)
