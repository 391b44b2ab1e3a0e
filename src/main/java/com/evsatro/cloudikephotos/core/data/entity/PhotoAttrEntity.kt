/*
 * Describes one media file's attributes: device path and ids, type, dimensions, coordinates, size
 * and checksum, with most ids and file fields mutable.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class PhotoAttrEntity(
    var autoId: Long,
    var fileId: Long,
    var filePath: String?,
    var fileLocalId: Long?,
    val mediaType: String,
    var mimeType: String,
    val width: Int,
    val height: Int,
    val longitude: Double,
    val latitude: Double,
    var size: Long,
    var checksum: String,
    var isBucketEnabled: Boolean
) {
    /**
     * mediaType above is a plain String; nothing here converts it to or from this enum.
     */
    enum class MediaType { PHOTO, VIDEO }
}
