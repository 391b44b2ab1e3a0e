package com.evsatro.cloudikephotos.core.data.dao

import io.reactivex.Observable
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity

abstract class FavoriteDao {
    abstract fun getFavoriteIds(): List<String>

    abstract fun observeFavorites(): Observable<List<BucketEntity>>

    abstract fun getFavorite(bucketId: String): BucketEntity?

    abstract fun deleteFavorites()

    abstract fun deleteHidden()

    abstract fun deleteAll()

    abstract fun deleteSelected()

    /**
     * The whole list goes to deleteByIds in one call. It is not split into chunks of 500 like the
     * photo helpers.
     */
    abstract fun deleteByIds(ids: List<String>)

    abstract fun insertAll(items: List<BucketEntity>)

    abstract fun setHidden(bucketId: String, hidden: Boolean)

    abstract fun setFavorite(bucketId: String, favorite: Boolean)

    companion object
}
