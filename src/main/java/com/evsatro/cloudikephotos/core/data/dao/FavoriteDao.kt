/*
 * Declares access to bucket records: enabled bucket ids, observing and fetching buckets, flagging
 * buckets as existing or not, deleting them, and setting per-bucket flags. Every member is
 * abstract, so no order between the marking and deleting calls is enforced here.
 */
package com.evsatro.cloudikephotos.core.data.dao

import io.reactivex.Observable
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity

abstract class FavoriteDao {
    abstract fun getEnabledBucketIds(): List<String>

    abstract fun observeBuckets(): Observable<List<BucketEntity>>

    abstract fun getBucket(bucketId: String): BucketEntity?

    abstract fun markAllBucketsNotExist()

    abstract fun deleteNonExistBuckets()

    abstract fun updatePhotoAttrsBucketEnabled()

    abstract fun deleteAllBuckets()

    abstract fun markBucketsExist(ids: List<String>)

    abstract fun insertBuckets(items: List<BucketEntity>)

    /**
     * The Boolean is named hidden here and favorite on setBucketEnabled; what each stores depends
     * on the implementing query.
     */
    abstract fun setLocalFilesBucketEnabled(bucketId: String, hidden: Boolean)

    abstract fun setBucketEnabled(bucketId: String, favorite: Boolean)

    companion object
}
