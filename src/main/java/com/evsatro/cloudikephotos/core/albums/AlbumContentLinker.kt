/*
 * Links fetched media items to an album with insert-then-update. Every item becomes a
 * PhotoToAlbumEntity flagged true, all links are inserted in one call, and those the insert did
 * not add are updated instead.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.core.data.dao.PhotoCacheDao
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.remote.dto.MediaItemDto

object AlbumContentLinker {
    fun linkMediaItems(
        albumId: String,
        mediaItemList: List<MediaItemDto>,
        albumContentDao: PhotoCacheDao,
    ) {
        val linkList = mediaItemList.map { PhotoToAlbumEntity(it.id, albumId, true) }
        val linkAdditionResults = albumContentDao.insertAll(linkList)
        // A result of -1 marks a link that was not inserted; for example, results [5, -1] update
        // only the second link.
        val needsUpdateLinkList = linkAdditionResults
            .mapIndexed { idx, added -> if (added == -1L) linkList[idx] else null }
            .filterNotNull()
        albumContentDao.updateAll(needsUpdateLinkList)
    }
}
