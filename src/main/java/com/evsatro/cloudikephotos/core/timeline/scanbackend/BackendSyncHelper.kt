/*
 * Applies backend listing pages to the local timeline tables through PhotoMasterDao. updateItems
 * picks a checksum for each received media item and compares it with any stored row for the same
 * backend id. Based on updatedAt and checksum, it updates the row, relinks it to another attr,
 * queues it for removal, or inserts new master and attr rows. Queued removals run in batches after
 * the loop, and any insert or relink ends with clearSearch and clearTemp. The private create and
 * clone helpers build rows with the DTO mappers and write them at once. markDeleted removes rows
 * named by backend operations.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDao
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.remote.dto.MediaItemDto
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.remote.dto.extractItemIds
import com.evsatro.cloudikephotos.util.CryptoUtil
import com.evsatro.logging.Logger

object BackendSyncHelper {

    private const val LOG_TAG = "PhBackScanDaoHlp"

    fun updateItems(itemList: List<MediaItemDto>, isTrash: Boolean, timelineDao: PhotoMasterDao) {
        val st = System.currentTimeMillis()
        var needConsistency = false
        val idsToRemove = mutableListOf<Long>()
        for (item in itemList) {
            Logger.getDefaultLogger().verbose(LOG_TAG, "Start processing backend item: $item")
            // The item's own checksum is used when it has a SHA-1 prefix, otherwise the
            // client-data checksum, otherwise the item id; for example, a null item checksum with
            // a prefixed client checksum yields the client value.
            val checksum = if (CryptoUtil.hasSha1Prefix(item.checksum)) {
                item.checksum!!
            } else if (CryptoUtil.hasSha1Prefix(item.clientData?.checksum)) {
                Logger.getDefaultLogger().verbose(
                    LOG_TAG,
                    "Item ${item.id} checksum is invalid: '${item.checksum}', using " +
                            "client-data checksum: '${item.clientData?.checksum}'"
                )
                item.clientData?.checksum!!
            } else {
                Logger.getDefaultLogger().verbose(
                    LOG_TAG,
                    "Both ${item.id} item and client-data checksums are invalid, using id ${item.id}"
                )
                item.id
            }
            // Master rows are matched by backend id here, while attr rows are matched by checksum
            // below.
            var existingItem = timelineDao.getBackendItem(item.id)
            if (existingItem != null) {
                // A missing updatedAt counts as 0, so any incoming item with a positive
                // updatedAt replaces the stored row.
                val existingUpdatedAt = existingItem.photo.updatedAt ?: 0L
                if (item.updatedAt <= existingUpdatedAt) {
                    if (item.updatedAt == existingUpdatedAt) {
                        Logger.getDefaultLogger()
                            .verbose(LOG_TAG, "Received item has the same updatedAt as existing photo")
                        // On a trash listing with an equal updatedAt, a row not yet marked deleted
                        // (deletedAt 0) is moved into trash. Otherwise the row is queued
                        // for removal below.
                        if (isTrash && existingItem.photo.deletedAt == 0L) {
                            cloneMasterEntity(existingItem.photo, item, isTrash, timelineDao)
                        } else {
                            idsToRemove.add(existingItem.photo.autoId)
                        }
                    } else {
                        // An incoming item older than the stored row is only logged and skipped.
                        Logger.getDefaultLogger().verbose(
                            LOG_TAG,
                            "Ignoring backend photo item because new updatedAt ${item.updatedAt} LT existing ${existingItem.photo.updatedAt}"
                        )
                    }
                } else {
                    // When the content is unchanged, the master and attr rows are rewritten in
                    // place from the DTO; the attr update is skipped if that attr row is missing.
                    if (checksum == existingItem.checksum) {
                        Logger.getDefaultLogger().verbose(
                            LOG_TAG,
                            "Updating photo and attr because new updatedAt ${item.updatedAt} GE existing ${existingItem.photo.updatedAt}"
                        )
                        cloneMasterEntity(existingItem.photo, item, isTrash, timelineDao)
                        timelineDao.getAttr(existingItem.photo.attrId)
                            ?.let { cloneAttrEntity(it, item, checksum, timelineDao) }
                    } else {
                        Logger.getDefaultLogger().verbose(
                            LOG_TAG,
                            "Backend photo checksum was changed. New checksum: '$checksum', existing photo: $existingItem"
                        )
                        // The old attr id is saved before the master is repointed to the attr for
                        // the new checksum, whether found or inserted, so the old attr's upload
                        // state can still be checked afterwards.
                        val existingAttrId = existingItem.photo.attrId
                        var attr = timelineDao.getAttrByBackendId(checksum)
                        if (attr == null) {
                            attr = createAttrEntity(item, checksum, timelineDao)
                        }
                        existingItem.photo.attrId = attr.autoId
                        cloneMasterEntity(existingItem.photo, item, isTrash, timelineDao)
                        cloneAttrEntity(attr, item, checksum, timelineDao)
                        val uploadStatus = timelineDao.getUploadStatus(existingAttrId)
                        val revision = timelineDao.getRevision(existingAttrId)
                        // If the old attr has upload status 0 and a positive revision, a new
                        // pending master row is inserted pointing at it, so it stays referenced
                        // after the existing photo has moved to the new attr.
                        if (uploadStatus == 0 && revision > 0) {
                            val newPhoto = createDetachedMasterEntity(item, existingAttrId, timelineDao)
                            Logger.getDefaultLogger()
                                .verbose(LOG_TAG, "New photo created for detached attr: $newPhoto")
                        }
                        // Any relink or insert sets needConsistency, which triggers clearSearch
                        // and clearTemp after the loop.
                        needConsistency = true
                    }
                }
            } else {
                // For an unknown backend id, an attr with the same checksum is reused: the master
                // found by that attr's autoId is merged, or else a new master is attached to it.
                var attr = timelineDao.getAttrByBackendId(checksum)
                if (attr != null) {
                    var photo = timelineDao.getMasterByLocalId(attr.autoId)
                    photo = if (photo != null) {
                        val mergedPhoto = cloneMasterEntity(photo, item, isTrash, timelineDao)
                        Logger.getDefaultLogger().verbose(
                            LOG_TAG,
                            "Local photo was merged with backend photo: $mergedPhoto"
                        )
                        mergedPhoto
                    } else {
                        val newPhoto = createMasterEntity(item, attr, isTrash, timelineDao)
                        Logger.getDefaultLogger().verbose(LOG_TAG, "New backend photo created $newPhoto")
                        newPhoto
                    }
                    cloneAttrEntity(attr, item, checksum, timelineDao)
                } else {
                    attr = createAttrEntity(item, checksum, timelineDao)
                    Logger.getDefaultLogger().verbose(LOG_TAG, "New photo attr created $attr")
                    val photo = createMasterEntity(item, attr, isTrash, timelineDao)
                    Logger.getDefaultLogger().verbose(LOG_TAG, "New backend photo created $photo")
                }
                needConsistency = true
            }
        }
        if (idsToRemove.isNotEmpty()) {
            // Removals run in batches of at most 900 ids (999 - 99); a trash listing calls
            // purgeInChunks and a regular listing calls deleteInChunksByAutoIds.
            for (chunkOfIds in idsToRemove.chunked(999 - 99)) {
                if (isTrash) {
                    timelineDao.purgeInChunks(chunkOfIds)
                } else {
                    timelineDao.deleteInChunksByAutoIds(chunkOfIds)
                }
            }
        }
        // dt covers the item loop and the removals only; the two consistency calls are timed
        // separately.
        val dt = System.currentTimeMillis() - st
        if (needConsistency) {
            val st2 = System.currentTimeMillis()
            timelineDao.clearSearch()
            val deletedLocalsOnly = System.currentTimeMillis() - st2
            val st3 = System.currentTimeMillis()
            timelineDao.clearTemp()
            val deletedOrphanAttrs = System.currentTimeMillis() - st3
            Logger.getDefaultLogger().verbose(
                LOG_TAG,
                "#benchmark-backend updateItems $dt; delLocalOnly $deletedLocalsOnly; " +
                        "delOrphan $deletedOrphanAttrs; total consistency ${deletedLocalsOnly + deletedOrphanAttrs}"
            )
        } else {
            Logger.getDefaultLogger().verbose(LOG_TAG, "#benchmark-backend updateItems $dt; no consistency links need update")
        }
    }

    private fun createAttrEntity(
        item: MediaItemDto,
        checksum: String,
        timelineDao: PhotoMasterDao,
    ): PhotoAttrEntity {
        val attr = item.toAttrEntity()
        attr.checksum = checksum
        // The id returned by insertAttr becomes autoId, so callers can link master rows to this
        // attr.
        attr.autoId = timelineDao.insertAttr(attr)
        return attr
    }

    private fun createMasterEntity(
        item: MediaItemDto,
        attr: PhotoAttrEntity,
        isTrash: Boolean,
        timelineDao: PhotoMasterDao,
    ): PhotoMasterEntity {
        val photo = item.toMasterEntity()
        photo.attrId = attr.autoId
        // A new row is flagged for one listing only: backendIsExist for regular items, and
        // backendTrashIsExist plus isDeleted for trash items.
        photo.backendIsExist = !isTrash
        photo.backendTrashIsExist = isTrash
        photo.isDeleted = isTrash
        photo.autoId = timelineDao.insertMaster(photo)
        return photo
    }

    private fun cloneAttrEntity(
        existingAttrEntity: PhotoAttrEntity,
        updatedItem: MediaItemDto,
        checksum: String,
        timelineDao: PhotoMasterDao,
    ): PhotoAttrEntity {
        // The row is rebuilt from the DTO, then the id, the file fields and mimeType are copied
        // from the stored row, so only backend-derived columns change.
        val attr = updatedItem.toAttrEntity()
        attr.apply {
            autoId = existingAttrEntity.autoId
            fileId = existingAttrEntity.fileId
            filePath = existingAttrEntity.filePath
            fileLocalId = existingAttrEntity.fileLocalId
            mimeType = existingAttrEntity.mimeType
            this.checksum = checksum
        }
        timelineDao.updateAttr(attr)
        return attr
    }

    private fun cloneMasterEntity(
        existingMasterEntity: PhotoMasterEntity,
        updatedItem: MediaItemDto,
        isTrash: Boolean,
        timelineDao: PhotoMasterDao,
    ): PhotoMasterEntity {
        // Only the flag for the listing being processed is set. A trash item leaves backendIsExist
        // as it was, and a regular item leaves backendTrashIsExist as it was.
        val photo = updatedItem.toMasterEntity()
        photo.apply {
            // autoId and attrId come from the stored row; in the changed-checksum branch attrId
            // was reassigned beforehand, so the new attr id is the one written.
            autoId = existingMasterEntity.autoId
            attrId = existingMasterEntity.attrId
            backendIsExist = if (isTrash) existingMasterEntity.backendIsExist else true
            backendTrashIsExist = if (isTrash) true else existingMasterEntity.backendTrashIsExist
            isDeleted = isTrash
        }
        timelineDao.updateMaster(photo)
        return photo
    }

    private fun createDetachedMasterEntity(
        item: MediaItemDto,
        attrId: Long,
        timelineDao: PhotoMasterDao,
    ): PhotoMasterEntity {
        // Only the fields shown are set; the row is inserted with autoId 0 and PENDING upload
        // status and is linked to the given attr.
        val photo = PhotoMasterEntity(
            autoId = 0L,
            attrId = attrId,
            createdOrigAt = item.createdOriginal,
            clientCreatedAt = item.clientData?.createdAt,
            clientModifiedAt = item.clientData?.modifiedAt,
            uploadStatus = PhotoMasterEntity.UploadStatus.PENDING.name
        )
        photo.autoId = timelineDao.insertMaster(photo)
        return photo
    }

    fun MediaItemDto.toAttrEntity(): PhotoAttrEntity {
        // mediaType is compared in lowercase, so "IMAGE" maps to PHOTO; any other value is logged
        // as an error and stored as PHOTO.
        val mType = when (mediaType.lowercase()) {
            "image" -> PhotoAttrEntity.MediaType.PHOTO.name
            "video" -> PhotoAttrEntity.MediaType.VIDEO.name
            else -> {
                Logger.getDefaultLogger()
                    .error(LOG_TAG, "Can't convert backend's item type '$mediaType' to media type")
                PhotoAttrEntity.MediaType.PHOTO.name
            }
        }
        // A missing geo gives 0.0 for both longitude and latitude.
        return PhotoAttrEntity(
            0L,
            0L,
            null,
            null,
            mType,
            "",
            width,
            height,
            geo?.longitude ?: 0.0,
            geo?.latitude ?: 0.0,
            dataSize,
            "",
            true
        )
    }

    fun MediaItemDto.toMasterEntity(): PhotoMasterEntity {
        // Both existence flags start false and are set by createMasterEntity or cloneMasterEntity;
        // isDeleted is true for any non-zero deletedAt.
        return PhotoMasterEntity(
            autoId = 0L,
            attrId = 0L,
            backendId = id,
            userId = userId,
            createdAt = createdAt,
            updatedAt = updatedAt,
            deletedAt = deletedAt,
            createdOrigAt = createdOriginal,
            description = description,
            previewUrl = links?.imagePreview?.href,
            thumbSmallUrl = links?.imageSmall?.href,
            thumbMiddleUrl = links?.imageMiddle?.href,
            clientCreatedAt = clientData?.createdAt,
            clientModifiedAt = clientData?.modifiedAt,
            backendIsExist = false,
            backendTrashIsExist = false,
            uploadStatus = PhotoMasterEntity.UploadStatus.DONE.name,
            isDeleted = deletedAt != 0L
        )
    }

    /**
     * Each operation makes its own deleteBackendIdsInChunks call and log line; an empty list does
     * nothing.
     */
    fun markDeleted(operationList: List<PhotoOperationDto>, timelineDao: PhotoMasterDao) {
        for (operation in operationList) {
            val ids = operation.extractItemIds()
            timelineDao.deleteBackendIdsInChunks(ids)
            Logger.getDefaultLogger().verbose(LOG_TAG, "Photos were marked as deleted: ${ids.size}")
        }
    }
}
