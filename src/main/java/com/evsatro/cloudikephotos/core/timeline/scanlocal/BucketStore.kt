/*
 * Writes a freshly scanned bucket list into the database and switches a single bucket's enabled
 * flag, with each step done as one DAO call.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.dao.FavoriteDao
import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDao
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity

internal object BucketStore {
    fun saveBuckets(buckets: List<BucketEntity>, bucketDao: FavoriteDao) {
        // The DAO calls must run in this order: mark everything missing, insert, mark the scanned
        // ids present, then delete the rest. Any stored bucket absent from the scan is removed,
        // and an empty list removes all buckets.
        bucketDao.markAllBucketsNotExist()

        bucketDao.insertBuckets(buckets)
        bucketDao.markBucketsExist(buckets.map { it.bucketId })
        bucketDao.deleteNonExistBuckets()
    }

    fun clearBucket(
        bucketId: String,
        favorite: Boolean,
        bucketDao: FavoriteDao,
        timelineDao: PhotoMasterDao
    ) {
        // The bucket row and its local files are updated first, and the photo attributes are then
        // recomputed from them.
        bucketDao.setBucketEnabled(bucketId, favorite)
        bucketDao.setLocalFilesBucketEnabled(bucketId, favorite)
        bucketDao.updatePhotoAttrsBucketEnabled()
    }
}
