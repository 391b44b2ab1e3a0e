/*
 * Declares access to photos going through upload: combined photo, attribute and upload lookups,
 * upload session rows, progress, offset and backend-id updates, retry counters and counts. Two
 * concrete methods build on the abstract ones: observeMastersByIds merges several id-filtered
 * streams into one list, and resetInterruptedUploads rewrites the upload status of every master
 * that getAll returns, one row at a time.
 */
package com.evsatro.cloudikephotos.core.data.dao

import com.evsatro.cloudikephotos.core.data.composite.PhotoWithAttrAndUploadDto
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity
import com.evsatro.logging.Logger
import io.reactivex.Observable

abstract class PhotoUploadDao {
    abstract fun getBatch(backendId: String, autoId: Long): PhotoWithAttrAndUploadDto?

    abstract fun getFilteredBatch(backendId: String, ids: List<String>, autoId: Long): PhotoWithAttrAndUploadDto?

    abstract fun observeByIds(photoAutoIds: List<Long>): Observable<List<PhotoMasterEntity>>

    /**
     * Splits the ids into slices of at most 500, observes each slice, and merges them with
     * combineLatest, so nothing is emitted until every slice's stream has emitted once; after
     * that, a change in any slice re-emits all slices' latest lists joined in slice order. For
     * 1,200 ids there are three streams whose 500-, 500- and 200-id results are concatenated. With
     * an empty id list there are no sources, and RxJava's combineLatest completes without
     * emitting.
     */
    open fun observeMastersByIds(photoAutoIdList: List<Long>): Observable<List<PhotoMasterEntity>> {
        return Observable.combineLatest(
            photoAutoIdList.chunked(500) { observeByIds(it) }
        ) { array ->
            // Entries that are not lists contribute nothing to the combined result
            array.map {
                try {
                    // Because of type erasure this cast checks only that the entry is a List; the
                    // element type is not verified here.
                    it as List<PhotoMasterEntity>
                } catch (e: ClassCastException) {
                    listOf<PhotoMasterEntity>()
                }
            }.flatten()
        }
    }

    abstract fun getSession(autoId: Long): UploadEntity?

    abstract fun getSessionByPhoto(autoId: Long): UploadEntity?

    abstract fun getMasterById(autoId: Long): PhotoMasterEntity?

    abstract fun getMasterByBackendId(backendId: String): PhotoMasterEntity?

    abstract fun getMasterByLocalId(localId: Long): PhotoMasterEntity

    abstract fun getAll(): List<PhotoMasterEntity>

    abstract fun observeCount(): Observable<Int>

    abstract fun getAttrById(autoId: Long): PhotoAttrEntity?

    abstract fun getAttrByBackendId(backendId: String): PhotoAttrEntity?

    abstract fun insertMaster(cloudPhotoEntity: PhotoMasterEntity): Long

    abstract fun insertSession(upload: UploadEntity): Long

    abstract fun insertAttr(attr: PhotoAttrEntity): Long

    abstract fun updateMaster(cloudPhotoEntity: PhotoMasterEntity): Int

    abstract fun updateProgress(autoId: Long, progress: Int, offset: Long)

    abstract fun updateSession(upload: UploadEntity)

    abstract fun updateExtra(upload: LocalFileEntity)

    abstract fun updateOffset(autoId: Long, offset: Long)

    abstract fun updateBackendId(autoId: Long, backendId: String)

    abstract fun replaceAttr(attr: PhotoAttrEntity)

    abstract fun updateAttr(attrEntity: PhotoAttrEntity): Int

    abstract fun replaceMaster(photo: PhotoMasterEntity)

    abstract fun countAll(): Int

    abstract fun countByBackendIds(backendIds: List<String>): Int

    abstract fun deleteById(autoId: Long)

    abstract fun getExtraByPhoto(autoId: Long): LocalFileEntity?

    abstract fun getExtra(autoId: Long): LocalFileEntity?

    abstract fun countExtra(extra: LocalFileEntity): Int

    abstract fun getState(autoId: Long): Int

    abstract fun getRetryCount(autoId: Long): Int

    abstract fun resetRetry(autoId: Long)

    /**
     * Loads every master through getAll, sets its uploadStatus to the INTERRUPTED enum name in
     * place, writes it back with updateMaster and logs it under PhUploadDao. Rows are written one
     * by one, so a failure partway leaves earlier rows already changed; the Int returned by
     * updateMaster is not checked.
     */
    open fun resetInterruptedUploads() {
        getAll().forEach {
            it.uploadStatus = PhotoMasterEntity.UploadStatus.INTERRUPTED.name
            updateMaster(it)
            Logger.getDefaultLogger().info(
                "PhUploadDao",
                "Photo was reset from UPLOADING to INTERRUPTED: $it"
            )
        }
    }

    companion object
}
