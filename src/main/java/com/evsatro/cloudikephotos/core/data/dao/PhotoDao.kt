/*
 * Declares photo queries for the timeline, month sections and album covers, plus removal by
 * backend id, table clears and bulk writes. deleteByBackendIds is the only concrete method and
 * batches its input before delegating.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import com.evsatro.cloudikephotos.core.data.composite.AlbumWithCoverDto
import com.evsatro.cloudikephotos.core.data.composite.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.composite.TimelineItemDto
import com.evsatro.cloudikephotos.core.data.entity.PhotoTagEntity
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity
import io.reactivex.Observable

abstract class PhotoDao {
    abstract fun getPagedPhotos(): PagingSource<Int, TimelineItemDto>

    abstract fun observePhotoGroups(): Observable<List<MonthSectionDto>>

    abstract fun getPagedAlbumItems(): PagingSource<Int, AlbumWithCoverDto>

    abstract fun deleteBatchByBackendIds(photoBackendIds: List<String>)

    /**
     * Splits the ids into consecutive lists of at most 500 and calls deleteBatchByBackendIds once
     * per list, so 1,200 ids become calls of 500, 500 and 200, and an empty list makes no call;
     * the list of Unit results that chunked builds is discarded.
     */
    open fun deleteByBackendIds(photoBackendIds: List<String>) {
        photoBackendIds.chunked(500) {
            deleteBatchByBackendIds(it)
        }
    }

    abstract fun clearTable()

    abstract fun clearIndex()

    abstract fun insertAll(tags: List<SearchResultPhotoEntity>): List<Long>

    abstract fun updateAll(tags: List<PhotoTagEntity>)
}
