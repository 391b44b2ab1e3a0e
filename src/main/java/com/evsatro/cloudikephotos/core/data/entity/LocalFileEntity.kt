/*
 * Describes one local media file. Only autoId and attrId lack defaults, and only those two,
 * modifiedAt and isBucketEnabled are mutable.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class LocalFileEntity(
    var autoId: Long,
    var attrId: Long,
    val localId: Long = 0,
    val path: String = "",
    val bucketId: String = "",
    val takenAt: Long = 0,
    val addedAt: Long = 0,
    var modifiedAt: Long = 0,
    var isBucketEnabled: Boolean = true,
)
