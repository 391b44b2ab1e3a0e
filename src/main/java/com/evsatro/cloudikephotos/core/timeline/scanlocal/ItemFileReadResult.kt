/*
 * Holds one item's outcome from the file-content read: the updated item, the checksum and EXIF
 * timings, the bytes read and any error.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import kotlin.time.Duration
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
data class ItemFileReadResult(
        val updatedItem: LocalScanItem,
        val checksumCalcDuration: Duration,
        val exifReadDuration: Duration,
        val fileSize: Long,
        val error: Throwable?) {
    companion object {
        fun create(item: LocalScanItem, error: Throwable? = null) = ItemFileReadResult(item, Duration.ZERO, Duration.ZERO, 0L, error)
    }
}
