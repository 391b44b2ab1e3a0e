/*
 * Declares the album data contract: paged albums with their covers, lookups by album id, bulk
 * insert and update, and several clearing operations. Only clearAlbumContents has a body, and it
 * chains two abstract deletes that a subclass implements.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import com.evsatro.cloudikephotos.core.data.composite.AlbumWithCoverDto
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity

abstract class AlbumDao {
    abstract fun getPagedAlbums(): PagingSource<Int, AlbumWithCoverDto>

    abstract fun getAlbum(albumId: String): AlbumEntity?

    abstract fun getAlbumItem(albumId: String): AlbumWithCoverDto?

    abstract fun insertAll(albums: List<AlbumEntity>): List<Long>

    abstract fun updateAll(albums: List<AlbumEntity>)

    /**
     * Removes the album's links before the album row, in that fixed order, passing the same
     * albumId to both calls; the two deletes are separate calls with nothing here grouping them.
     */
    open fun clearAlbumContents(albumId: String) {
        deleteAlbumLinks(albumId)
        deleteAlbum(albumId)
    }

    abstract fun deleteAlbumLinks(albumId: String)

    abstract fun clearLinks()

    abstract fun deleteAlbum(albumId: String)

    abstract fun deleteAll()

    abstract fun clearCache()

    abstract fun clearTable()

    companion object
}
