/*
 * Declares the photo-to-album rows: a paged timeline for one album id, bulk insert returning one
 * Long per entity, bulk update, and deletes of everything or by album.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import com.evsatro.cloudikephotos.core.data.composite.TimelineItemDto
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity

abstract class PhotoCacheDao {
    abstract fun deleteAll()

    abstract fun getPagedPhotos(albumId: String): PagingSource<Int, TimelineItemDto>

    abstract fun insertAll(photoToAlbums: List<PhotoToAlbumEntity>): List<Long>

    abstract fun updateAll(photoToAlbums: List<PhotoToAlbumEntity>)

    /**
     * Two album-keyed deletes share this signature; which rows each removes is set by its
     * implementation.
     */
    abstract fun deleteByAlbum(albumId: String)

    abstract fun deleteByAlbumId(albumId: String)
}
