/*
 * Declares the main photo store: paged and ranged timeline queries, master lookups by auto id,
 * local id or backend id, counts, inserts and updates of masters, attributes, local-file rows and
 * filters, and many clearing operations. The concrete methods only add batching or a guard on top
 * of abstract queries. Each batched helper splits its list with chunked(500), so an abstract query
 * reached through these helpers never receives more than 500 ids in one call. Inserts return Long
 * and updates return Int, with their meaning left to the implementation.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import com.evsatro.cloudikephotos.core.data.composite.LocalFileWithChecksumDto
import com.evsatro.cloudikephotos.core.data.composite.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.composite.PhotoMasterWithChecksumDto
import com.evsatro.cloudikephotos.core.data.composite.TimelineItemDto
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import io.reactivex.Observable

abstract class PhotoMasterDao {
    abstract fun getPagedPhotos(): PagingSource<Int, TimelineItemDto>

    abstract fun observePhotosInRange(start: Long, end: Long): Observable<List<TimelineItemDto>>

    abstract fun getPagedPhotosDesc(): PagingSource<Int, TimelineItemDto>

    abstract fun getBackendItem(backendId: String): PhotoMasterWithChecksumDto?

    abstract fun findMaster(autoId: Long): PhotoMasterEntity?

    abstract fun getMasterById(autoId: Long): PhotoMasterEntity?

    abstract fun getMasterByLocalId(localId: Long): PhotoMasterEntity?

    abstract fun observeCountByAlbum(albumId: String): Observable<Int>

    abstract fun getAllIds(): List<Long>

    abstract fun deleteByIds(autoIds: List<Long>)

    /**
     * Runs deleteByIds on successive slices of up to 500 ids; 1,001 ids give three calls of 500,
     * 500 and 1. The slices run in order, so if one call throws, earlier slices have already been
     * passed to deleteByIds and later ones are never attempted.
     */
    open fun deleteInChunksByAutoIds(autoIds: List<Long>) {
        autoIds.chunked(500) { deleteByIds(it) }
    }

    abstract fun markDeletedByIds(autoIds: List<Long>)

    abstract fun deleteByPhotoIds(autoIds: List<Long>)

    /**
     * Same slicing as above, but each slice goes to deleteByPhotoIds, whose parameter is also
     * named autoIds.
     */
    open fun deletePhotoIdsInChunks(photoAutoIdList: List<Long>) {
        photoAutoIdList.chunked(500) { deleteByPhotoIds(it) }
    }

    /**
     * Each slice of up to 500 ids goes to markDeletedByIds rather than to a delete query; what
     * marking changes is left to that implementation.
     */
    open fun purgeInChunks(autoIds: List<Long>) {
        autoIds.chunked(500) { markDeletedByIds(it) }
    }

    abstract fun deleteByBackendIdList(photoBackendIdList: List<String>)

    /**
     * Batches backend id strings the same way, calling deleteByBackendIdList once per slice of at
     * most 500.
     */
    open fun deleteBackendIdsInChunks(photoBackendIdList: List<String>) {
        photoBackendIdList.chunked(500) { deleteByBackendIdList(it) }
    }

    abstract fun deleteAllPhotos()

    abstract fun deleteAllAttrs()

    abstract fun clearExtras()

    abstract fun clearSearch()

    abstract fun resetAll()

    abstract fun clearUploadTable()

    abstract fun resetUploads()

    abstract fun clearOrphans()

    abstract fun getRevision(autoId: Long): Int

    abstract fun countPhotos(): Int

    abstract fun insertMaster(master: PhotoMasterEntity): Long

    abstract fun insertAttr(attrEntity: PhotoAttrEntity): Long

    abstract fun insertPhotoExtra(photoExtraEntity: LocalFileEntity): Long

    /**
     * Treats a getFilterId result of -1 as the only sign that no matching filter exists and
     * inserts just then; any other value, including 0, skips the insert. The row id returned by
     * insertFilter is not used.
     */
    open fun insertFilterIfAbsent(filterEntity: PhotoFilterEntity) {
        if (getFilterId(filterEntity) == -1L) {
            insertFilter(filterEntity)
        }
    }

    abstract fun insertFilter(filterEntity: PhotoFilterEntity): Long

    abstract fun getFilterId(filterEntity: PhotoFilterEntity): Long

    abstract fun updateFilter(filterEntity: PhotoFilterEntity)

    abstract fun updateMaster(master: PhotoMasterEntity): Int

    abstract fun updateAttr(attrEntity: PhotoAttrEntity): Int

    abstract fun updatePhotoExtra(photoExtraEntity: LocalFileEntity): Int

    abstract fun countPending(): Int

    abstract fun isNotUploaded(autoId: Long): Boolean

    abstract fun getUploadStatus(autoId: Long): Int

    abstract fun getAttr(autoId: Long): PhotoAttrEntity?

    abstract fun getAttrByBackendId(backendId: String): PhotoAttrEntity?

    abstract fun getPhotoExtra(autoId: Long): LocalFileEntity?

    abstract fun getLocalFileWithChecksum(autoId: Long): LocalFileWithChecksumDto?

    abstract fun countByLocalIds(localIds: List<Long>): Int

    /**
     * Counts each slice of at most 500 local ids separately and adds the results, so 1,200 ids
     * give three counts, for example 480 + 500 + 12 = 992; an empty list yields no slices and a
     * sum of 0.
     */
    open fun countByLocalIdsInChunks(localIdList: List<Long>): Int {
        return localIdList.chunked(500) { countByLocalIds(it) }.sum()
    }

    abstract fun observeGroups(): Observable<List<MonthSectionDto>>

    abstract fun observeCount(): Observable<Int>

    abstract fun observeAll(): Observable<List<TimelineItemDto>>

    abstract fun clearGroups()

    abstract fun clearCache()

    abstract fun clearLocalFileTable()

    abstract fun clearAttrTable()

    abstract fun clearTemp()

    companion object
}
