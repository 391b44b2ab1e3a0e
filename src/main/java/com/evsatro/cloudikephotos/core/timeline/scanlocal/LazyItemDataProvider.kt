/*
 * Lazily loads a scan item's file info and database records on first access, as a chain: extra by
 * localId, then attr by attrId, then master by autoId, with a null link making the later ones
 * null.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDao
import com.evsatro.cloudikephotos.util.FileInfo
import kotlin.LazyThreadSafetyMode

@Suppress("EXPERIMENTAL_API_USAGE")
data class LazyItemDataProvider(
        val item: LocalScanItem,
        val timelineDao: PhotoMasterDao
) {
    /**
     * NONE mode does no locking, so each instance should be read from a single thread.
     */
    val fileInfo by lazy(LazyThreadSafetyMode.NONE) { FileInfo(item.path) }
    val photoLocal by lazy(LazyThreadSafetyMode.NONE) {
        timelineDao.getPhotoExtra(item.localId)
    }
    val photoAttr by lazy(LazyThreadSafetyMode.NONE) {
        photoLocal?.let { timelineDao.getAttr(it.attrId) }
    }
    val photoMaster by lazy(LazyThreadSafetyMode.NONE) {
        photoAttr?.let { timelineDao.findMaster(it.autoId) }
    }
}
