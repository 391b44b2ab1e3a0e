/*
 * Holds one media file as reported by a local scan, which LocalScanDaoHelper turns into
 * photo-attr, photo-master and local-file rows. Several fields are mutable vars, while equality,
 * hashing and the log text all cover every property.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity

/**
 * The checksum is nullable. Items without one are skipped when new, and only get their local-file
 * row refreshed when already known.
 */
class LocalScanItem(
    val localId: Long,
    val path: String,
    val bucketId: String,
    var takenAt: Long,
    var addedAt: Long,
    var modifiedAt: Long,
    var longitude: Double,
    var latitude: Double,
    val width: Int,
    val height: Int,
    var size: Long,
    val mimeType: String,
    val mediaType: PhotoAttrEntity.MediaType,
    var isFileContentModified: Boolean,
    var checksum: String?
) {

    /**
     * Equal only when all fifteen properties match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalScanItem) return false

        if (localId != other.localId) return false
        if (path != other.path) return false
        if (bucketId != other.bucketId) return false
        if (takenAt != other.takenAt) return false
        if (addedAt != other.addedAt) return false
        if (modifiedAt != other.modifiedAt) return false
        // Doubles are compared with compareTo, so NaN equals NaN while 0.0 and -0.0 differ, which
        // matches the bit-based hashCode below.
        if (longitude.compareTo(other.longitude) != 0) return false
        if (latitude.compareTo(other.latitude) != 0) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (size != other.size) return false
        if (mimeType != other.mimeType) return false
        if (mediaType != other.mediaType) return false
        if (isFileContentModified != other.isFileContentModified) return false
        if (checksum != other.checksum) return false

        return true
    }

    /**
     * The result changes when a var such as takenAt or checksum is reassigned. An item mutated
     * while it sits in a hashed collection can no longer be found there.
     */
    override fun hashCode(): Int {
        var result = localId.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + bucketId.hashCode()
        result = 31 * result + takenAt.hashCode()
        result = 31 * result + addedAt.hashCode()
        result = 31 * result + modifiedAt.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + mediaType.hashCode()
        result = 31 * result + (if (isFileContentModified) 1 else 0)
        result = 31 * result + (checksum?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every property, which is the text the helper's log lines print for each item.
     */
    override fun toString(): String {
        return "LocalScanItem(localId=$localId, path=$path, bucketId=$bucketId," +
                " takenAt=$takenAt, addedAt=$addedAt, modifiedAt=$modifiedAt," +
                " longitude=$longitude, latitude=$latitude, width=$width, height=$height," +
                " size=$size, mimeType=$mimeType, mediaType=$mediaType," +
                " isFileContentModified=$isFileContentModified, checksum=$checksum)"
    }
}
