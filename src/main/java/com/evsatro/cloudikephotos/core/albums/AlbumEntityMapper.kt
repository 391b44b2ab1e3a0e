/*
 * Converts album DTOs from the remote API into AlbumEntity rows and writes them through AlbumDao.
 * New albums are inserted, and albums already in the table are updated. The same conversion is
 * also offered as a single-album extension, along with a helper that wipes album data.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.core.data.dao.AlbumDao
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.remote.dto.AlbumDto
import java.util.Locale

object AlbumEntityMapper {

    fun saveAlbums(albumList: List<AlbumDto>, albumsDao: AlbumDao) {
        // The default locale is read once per batch, so every description in it is lowercased the
        // same way.
        val locale = Locale.getDefault()
        val entities = albumList.map { toEntityWithLocale(it, locale) }
        // insertAll returns one id per entity, in the same order, so an index ties each result
        // back to its entity; for example, results [5, -1] send only entities[1] to updateAll.
        val lastIds = albumsDao.insertAll(entities)
        val needToUpdate = mutableListOf<AlbumEntity>()
        // Rows that were not inserted (id -1) already exist and get updated
        lastIds.forEachIndexed { index, id ->
            if (id == -1L) needToUpdate.add(entities[index])
        }
        albumsDao.updateAll(needToUpdate)
    }

    fun deleteAllAlbums(albumsDao: AlbumDao) {
        albumsDao.clearLinks()
        albumsDao.clearCache()
    }

    /**
     * Reads the default locale on every call, unlike saveAlbums, which reads it once per list.
     */
    fun AlbumDto.toEntity() =
        toEntityWithLocale(this, Locale.getDefault())

    /**
     * Gives every converted album isExist = true. It pulls the cover id and shared link out of
     * nested optional objects, so a missing embedded or links part leaves that field null.
     */
    @Suppress("NAME_SHADOWING")
    private fun toEntityWithLocale(album: AlbumDto, locale: Locale) =
        album.let { album ->
            AlbumEntity(
                id = album.id,
                coverId = album.embedded?.cover?.id,
                createdAt = album.createdAt,
                updatedAt = album.updatedAt,
                description = album.description,
                descriptionLower = album.description?.lowercase(locale),
                type = album.type,
                photoCount = album.itemsCount,
                firstPhotoCreatedAt = album.firstPhotoCreatedAt,
                lastPhotoCreatedAt = album.lastPhotoCreatedAt,
                sharedHash = album.sharedHash,
                isSharedForEdit = album.isSharedForEdit,
                sharedLink = album.links?.shared?.href,
                isExist = true
            )
        }

}
