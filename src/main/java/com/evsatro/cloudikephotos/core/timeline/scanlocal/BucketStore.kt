package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.dao.FavoriteDao
import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDao
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity

internal object BucketStore {
    /**
     * Takes the full scan result. An empty list still runs every delete.
     */
    fun saveBuckets(buckets: List<BucketEntity>, bucketDao: FavoriteDao) {
        bucketDao.deleteFavorites()

        bucketDao.insertAll(buckets)
        bucketDao.deleteByIds(buckets.map { it.bucketId })
        bucketDao.deleteHidden()
    }

    fun clearBucket(
        bucketId: String,
        favorite: Boolean,
        bucketDao: FavoriteDao,
        timelineDao: PhotoMasterDao
    ) {
        bucketDao.setFavorite(bucketId, favorite)
        bucketDao.setHidden(bucketId, favorite)
        bucketDao.deleteAll()
    }
}
