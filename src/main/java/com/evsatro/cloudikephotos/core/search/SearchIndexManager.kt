/*
 * Turns remote media items and albums into search-index rows and writes them through the PhotoDao
 * returned by db.monthSectionDao(). Every DAO write is wrapped in db.runThrottled, while the DTO
 * mapping happens before that block. indexItems inserts plain item rows, then deletes by backend
 * id every row whose insert failed. replaceItems updates one header per album, then inserts each
 * album's cover as a cover row.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dao.PhotoDao
import com.evsatro.cloudikephotos.core.data.entity.PhotoTagEntity
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity
import com.evsatro.cloudikephotos.remote.dto.AlbumDto
import com.evsatro.cloudikephotos.remote.dto.MediaItemDto

object SearchIndexManager {
    fun indexItems(itemList: List<MediaItemDto>, db: PhotoDatabase) {
        // isCover is false here, so this path never writes cover rows.
        val list = itemList.map {
            toEntity(it, false)
        }
        db.runThrottled {
            deleteUnsyncedEntries(
                list,
                db.monthSectionDao()
            )
        }
    }

    /*Puts new search index into the db*/
    @Throws(InterruptedException::class)
    fun replaceItems(itemList: List<AlbumDto>, db: PhotoDatabase) {
        val list = itemList.map {
            toEntityHeader(it)
        }
        // An album with no embedded cover yields null here; the nulls keep one slot per album
        // until replaceEntries filters them out.
        val secondList = itemList.map { it.embedded?.cover?.let { it1 -> toEntity(it1, true) } }
        db.runThrottled {
            replaceEntries(
                list, secondList,
                db.monthSectionDao()
            )
        }
    }

    // Entries whose insert returned -1 are removed by backend id, in chunks of 500
    private fun deleteUnsyncedEntries(
        list: List<SearchResultPhotoEntity>,
        dao: PhotoDao
    ) {
        val removeList = ArrayList<String>()
        // The index is used to look up the matching entry in list, so the returned ids must line
        // up with list positions. For example, ids [5, -1, 9] queue only list[1].backendId.
        dao.insertAll(list).forEachIndexed { index, id ->
            val removeId = if (id == -1L) {
                list[index].backendId
            } else null
            removeId?.let { removeList.add(it) }
        }
        removeList.chunked(500).forEach {
            dao.deleteByBackendIds(it)
        }
    }

    private fun replaceEntries(
        list: List<PhotoTagEntity>,
        secondList: List<SearchResultPhotoEntity?>,
        dao: PhotoDao
    ) {
        dao.updateAll(list)
        dao.insertAll(secondList.filterNotNull())
    }

    private fun toEntity(item: MediaItemDto, isCover: Boolean) = SearchResultPhotoEntity(
        backendId = item.id,
        createdOrigAt = item.createdOriginal,
        isCover = isCover
    )

    private fun toEntityHeader(album: AlbumDto) = PhotoTagEntity(albumId = album.id)
}
