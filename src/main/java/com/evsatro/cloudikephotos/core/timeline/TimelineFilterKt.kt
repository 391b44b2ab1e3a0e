/*
 * Converts a TimelineFilter into simple values: the upload status becomes a Boolean and the media
 * type becomes a PhotoAttrEntity.MediaType name. NOT_SET gives null in both functions.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity

fun TimelineFilter.toUploadStatusFlag(): Boolean? {
    // UPLOADED gives true and NOT_UPLOADED gives false. The else branch throws
    // IllegalArgumentException for any value outside the three listed.
    return when (byUploadStatus) {
        TimelineFilter.ByUploadStatus.UPLOADED -> true
        TimelineFilter.ByUploadStatus.NOT_UPLOADED -> false
        TimelineFilter.ByUploadStatus.NOT_SET -> null
        else -> throw IllegalArgumentException("Unknown upload status filter $byUploadStatus")
    }
}

fun TimelineFilter.toMediaTypeName(): String? {
    return when (byMediaType) {
        // This returns the enum constant's name as a string; for example, PHOTOS gives "PHOTO".
        TimelineFilter.ByMediaType.PHOTOS -> PhotoAttrEntity.MediaType.PHOTO.name
        TimelineFilter.ByMediaType.VIDEOS -> PhotoAttrEntity.MediaType.VIDEO.name
        TimelineFilter.ByMediaType.NOT_SET -> null
        else -> throw IllegalArgumentException("Unknown media type filter $byMediaType")
    }
}
