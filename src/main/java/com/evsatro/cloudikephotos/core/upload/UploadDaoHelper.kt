/*
 * Keeps the upload rows of the photo database consistent as photos are picked for upload, local
 * files change or vanish, and server items arrive. It holds no state; every method works through
 * the PhotoUploadDao it is given. getNextForUpload picks a candidate, marks it UPLOADING and makes
 * sure it has an upload session. setItemStatus and persistStatus then write statuses back to both
 * the row and the in-memory objects. reassignLocalFile and onLocalFileDeleted both rely on
 * reassignAttr, which moves an attr onto another file or drops a local-only photo.
 */
package com.evsatro.cloudikephotos.core.upload

import com.evsatro.cloudikephotos.core.data.composite.EntryWithStatus
import com.evsatro.cloudikephotos.core.data.composite.PhotoWithAttrAndUploadDto
import com.evsatro.cloudikephotos.core.data.dao.PhotoUploadDao
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendSyncHelper
import com.evsatro.cloudikephotos.core.upload.uploader.UploadItemHandler
import com.evsatro.cloudikephotos.remote.dto.MediaItemDto
import com.evsatro.logging.Logger

internal object UploadDaoHelper {

    private const val TAG = "PhUploadDaoHlp"

    /**
     * The first non-null query wins, so a PENDING row passing the timeLimit query beats an
     * INTERRUPTED row that only passes with Long.MAX_VALUE. Null comes back only when all six
     * queries return null, and only the given media types are considered.
     */
    fun getNextForUpload(mediaTypes: List<String>, timeLimit: Long, uploadDao: PhotoUploadDao): EntryWithStatus? {
        return uploadDao.run {
            // Statuses in priority order, first within the time limit, then without it
            var entry = getFilteredBatch(PhotoMasterEntity.UploadStatus.INTERRUPTED.name, mediaTypes, timeLimit)
                ?: getFilteredBatch(PhotoMasterEntity.UploadStatus.PENDING.name, mediaTypes, timeLimit)
                ?: getFilteredBatch(PhotoMasterEntity.UploadStatus.ERROR.name, mediaTypes, timeLimit)
                ?: getFilteredBatch(PhotoMasterEntity.UploadStatus.INTERRUPTED.name, mediaTypes, Long.MAX_VALUE)
                ?: getFilteredBatch(PhotoMasterEntity.UploadStatus.PENDING.name, mediaTypes, Long.MAX_VALUE)
                ?: getFilteredBatch(PhotoMasterEntity.UploadStatus.ERROR.name, mediaTypes, Long.MAX_VALUE)

            toEntryWithStatus(entry, uploadDao)
        }
    }

    /**
     * The same six-query cascade as the overload above, without the media-type filter.
     */
    fun getNextForUpload(uploadDao: PhotoUploadDao, timeLimit: Long): EntryWithStatus? {
        return uploadDao.run {
            // Statuses in priority order, first within the time limit, then without it
            var entry = getBatch(PhotoMasterEntity.UploadStatus.INTERRUPTED.name, timeLimit)
                ?: getBatch(PhotoMasterEntity.UploadStatus.PENDING.name, timeLimit)
                ?: getBatch(PhotoMasterEntity.UploadStatus.ERROR.name, timeLimit)
                ?: getBatch(PhotoMasterEntity.UploadStatus.INTERRUPTED.name, Long.MAX_VALUE)
                ?: getBatch(PhotoMasterEntity.UploadStatus.PENDING.name, Long.MAX_VALUE)
                ?: getBatch(PhotoMasterEntity.UploadStatus.ERROR.name, Long.MAX_VALUE)

            toEntryWithStatus(entry, uploadDao)
        }
    }

    /**
     * A null entry gives null. Otherwise the stored status is captured before it is overwritten: a
     * row in ERROR comes back as EntryWithStatus(entry, ERROR) while the database now says
     * UPLOADING. valueOf throws IllegalArgumentException if the stored string is not an
     * UploadStatus name.
     */
    private fun toEntryWithStatus(entry: PhotoWithAttrAndUploadDto?, uploadDao: PhotoUploadDao) = entry?.run {
        val status = PhotoMasterEntity.UploadStatus.valueOf(photo.uploadStatus)
        photo.uploadStatus = PhotoMasterEntity.UploadStatus.UPLOADING.name

        uploadDao.updateBackendId(photo.autoId, photo.uploadStatus)

        // When a picked photo has no session, one is created. The id returned by insertSession is
        // stored back, so the entry carries the real row id instead of 0.
        if (upload == null) {
            upload = UploadEntity(autoId = 0, photoId = photo.autoId).also { upload ->
                upload.autoId = uploadDao.insertSession(upload)
                Logger.getDefaultLogger().info(TAG, "Upload entity created for photo: $this")
            }
        }

        EntryWithStatus(this, status)
    }

    /**
     * The attr is read before updateExtra runs. If the file has no attr row, nothing else happens.
     */
    fun onLocalFileDeleted(localFileEntity: LocalFileEntity, uploadDao: PhotoUploadDao) {
        val attr = uploadDao.getAttrById(localFileEntity.attrId)
        uploadDao.updateExtra(localFileEntity)
        attr?.let { reassignAttr(it, uploadDao) }
    }

    /**
     * Returns early without changes when the file's attr or photo is missing. Example: a file on
     * attr 5, with no attr holding newChecksum and a getRetryCount of 3. A copy of attr 5 is
     * inserted as id 9, a PENDING photo is created for it, the file moves to 9, and reassignAttr
     * runs for 9 and then for 5.
     */
    fun reassignLocalFile(localFileEntity: LocalFileEntity, newChecksum: String, size: Long, uploadDao: PhotoUploadDao) {
        Logger.getDefaultLogger().info(TAG, "Reassigning local-file $localFileEntity to new checksum '$newChecksum' and size $size")
        val attr = uploadDao.getAttrById(localFileEntity.attrId) ?: return
        val photo = uploadDao.getMasterByLocalId(localFileEntity.attrId) ?: return

        Logger.getDefaultLogger().info(TAG, "Current attr $attr")
        Logger.getDefaultLogger().info(TAG, "Current photo $photo")

        val attrWithSameChecksum = uploadDao.getAttrByBackendId(newChecksum)
        val targetAttr = when {
            attrWithSameChecksum != null -> attrWithSameChecksum
            else -> {
                Logger.getDefaultLogger().info(TAG, "No attr found with checksum $newChecksum")
                if (uploadDao.getRetryCount(attr.autoId) == 1) {
                    // update attr
                    Logger.getDefaultLogger().info(TAG, "Current attr has only one file $attr; update it with new checksum '$newChecksum' and size $size ")
                    attr.apply {
                        this.checksum = newChecksum
                        this.size = size
                        uploadDao.updateAttr(this)
                    }
                } else {
                    // create new attr
                    attr.run {
                        // Here run yields the value of copy(...).also, which is the new attr with
                        // its inserted id. In the update-in-place branch, apply yields attr
                        // itself.
                        copy(
                            autoId = 0,
                            fileId = localFileEntity.autoId,
                            filePath = localFileEntity.path,
                            fileLocalId = localFileEntity.localId,
                            size = size,
                            checksum = newChecksum,
                            isBucketEnabled = localFileEntity.isBucketEnabled
                        ).also { newAttr ->
                            newAttr.autoId = uploadDao.insertAttr(newAttr)
                            Logger.getDefaultLogger().info(TAG, "New attr created from current one with new checksum and size $newAttr")

                            photo.copy(
                                autoId = 0,
                                attrId = newAttr.autoId,
                                uploadStatus = PhotoMasterEntity.UploadStatus.PENDING.name
                            ).also { newPhoto ->
                                newPhoto.autoId = uploadDao.insertMaster(newPhoto)
                                Logger.getDefaultLogger().info(TAG, "New photo created from current one $newPhoto")
                            }
                        }
                    }
                }
            }
        }

        // This is false when the target is already the file's own attr, either after an in-place
        // update or when the attr found by checksum is the file's. In that case nothing is
        // reassigned.
        if (localFileEntity.attrId != targetAttr.autoId) {
            // assign local-file to targetAttr
            Logger.getDefaultLogger().info(TAG, "Assigning local-file to attr. Local-file: $localFileEntity; attr: $targetAttr")
            localFileEntity.attrId = targetAttr.autoId
            uploadDao.countExtra(localFileEntity)
            reassignAttr(targetAttr, uploadDao)
        }

        // attrId now holds the target's id, so this compares the old attr with the new one. The
        // old attr is handed to reassignAttr to find another file or to remove its local-only
        // photo.
        if (attr.autoId != localFileEntity.attrId) {
            reassignAttr(attr, uploadDao)
        }
    }

    /**
     * The else branch runs only when no file is found; a found file that is already attr.fileId changes nothing. A photo
     * with a backendId is kept either way. Only local-only photos are removed together with their
     * attr and rows.
     */
    private fun reassignAttr(attr: PhotoAttrEntity, uploadDao: PhotoUploadDao) {
        val file = uploadDao.getExtraByPhoto(attr.autoId)
        val photo = uploadDao.getMasterByLocalId(attr.autoId)

        if (file != null && attr.fileId != file.autoId) {
            Logger.getDefaultLogger().info(TAG, "Reassigning attr to new local-file. attr: $attr; local-file: $file")
            attr.apply {
                fileId = file.autoId
                filePath = file.path
                fileLocalId = file.localId
                isBucketEnabled = file.isBucketEnabled

                uploadDao.updateAttr(this)
            }
        } else if (file == null) {
            Logger.getDefaultLogger().info(TAG, "Can't reassign attr to new local-file (local-file entity not found). $attr")
            if (photo != null && photo.backendId == null) {
                Logger.getDefaultLogger().info(TAG, "Deleting local-only photo: $photo; attr: $attr; and upload entities")
                uploadDao.replaceMaster(photo)
                uploadDao.replaceAttr(attr)
                uploadDao.deleteById(photo.autoId)
            }
        }
    }

    /**
     * Nothing happens when the backend id already belongs to the photo being uploaded.
     */
    fun updateWithBackendItem(uploaderItem: UploadItemHandler.UploaderItem, mediaItem: MediaItemDto, uploadDao: PhotoUploadDao) {
        val existingPhoto = uploadDao.getMasterByBackendId(mediaItem.id)

        if (existingPhoto == null) {
            Logger.getDefaultLogger().info(
                TAG,
                "Updating existing currently uploaded photo with backend item. Uploader item: $uploaderItem; media item: $mediaItem"
            )

            // The server item overwrites the uploaded row's content while the row keeps its own
            // autoId and attrId. Example: isDeleted true gives backendIsExist false and
            // backendTrashIsExist true.
            val extra = with(BackendSyncHelper) { mediaItem.toMasterEntity() }
            extra.autoId = uploaderItem.photo.autoId
            extra.attrId = uploaderItem.photo.attrId
            extra.backendIsExist = !extra.isDeleted
            extra.backendTrashIsExist = extra.isDeleted
            uploadDao.updateMaster(extra)
            uploaderItem.photo = extra
        } else if (existingPhoto.autoId != uploaderItem.photo.autoId) {
            Logger.getDefaultLogger().warn(
                TAG,
                "Unexpected case occurred: received media item has backend id which is already in DB, but belongs to another photo " +
                        "(not currently uploaded). Uploader item: $uploaderItem; existing photo: $existingPhoto, media item: $mediaItem"
            )
            // The uploaded photo's row gives way to the existing one. The session is pointed at
            // the existing photo's id, and the in-memory item switches to that photo, its attr and
            // its file.
            uploadDao.replaceMaster(uploaderItem.photo)
            uploadDao.deleteById(existingPhoto.autoId)
            uploaderItem.upload.photoId = existingPhoto.autoId
            uploadDao.updateSession(uploaderItem.upload)

            // When getState returns 0 for the uploaded attr, that attr is dropped, and
            // updateOffset and resetRetry run against the existing photo's attr.
            if (uploadDao.getState(uploaderItem.attr.autoId) == 0) {
                Logger.getDefaultLogger().info(TAG, "No more photos associated with attr, deleting attr: $uploaderItem")
                uploadDao.replaceAttr(uploaderItem.attr)
                uploadDao.updateOffset(uploaderItem.attr.autoId, existingPhoto.attrId)
                uploadDao.resetRetry(existingPhoto.attrId)
            }

            uploaderItem.photo = existingPhoto
            // The !! throws NullPointerException if the existing photo's attr row is missing. A
            // fileId of 0, or a file that is not found, keeps the current file.
            uploaderItem.attr = uploadDao.getAttrById(existingPhoto.attrId)!!
            uploaderItem.file = if (uploaderItem.attr.fileId != 0L) uploadDao.getExtra(uploaderItem.attr.fileId) ?: uploaderItem.file else uploaderItem.file
        }
    }

    /**
     * Keeps the row and the in-memory item in step by writing the photo status, retryCount and
     * nextRetryAt to both.
     */
    fun setItemStatus(uploaderItem: UploadItemHandler.UploaderItem, status: PhotoMasterEntity.UploadStatus, retryCount: Int, nextRetryAt: Long, uploadDao: PhotoUploadDao) {
        uploadDao.updateBackendId(uploaderItem.photo.autoId, status.name)
        uploaderItem.photo.uploadStatus = status.name

        uploadDao.updateProgress(uploaderItem.upload.autoId, retryCount, nextRetryAt)
        uploaderItem.upload.retryCount = retryCount
        uploaderItem.upload.nextRetryAt = nextRetryAt
    }

    /**
     * For a pair made by toEntryWithStatus, this is the status captured before UPLOADING, so the
     * row returns to it.
     */
    fun persistStatus(compAndStatus: EntryWithStatus, uploadDao: PhotoUploadDao) {
        uploadDao.updateBackendId(compAndStatus.entry.photo.autoId, compAndStatus.status.name)
        compAndStatus.entry.photo.uploadStatus = compAndStatus.status.name
    }

    /**
     * Each id gets a session with isForced set, either by updating an existing session or by
     * inserting a new one, even when no photo row exists. A duplicate id is handled twice, the
     * second time as an update.
     */
    fun markForced(photoAutoIdList: List<Long>, uploadDao: PhotoUploadDao) {
        for (photoAutoId in photoAutoIdList) {
            val upload = uploadDao.getSessionByPhoto(photoAutoId)
            if (upload != null) {
                upload.isForced = true
                uploadDao.updateSession(upload)
            } else {
                uploadDao.insertSession(UploadEntity(autoId = 0, photoId = photoAutoId, isForced = true))
            }

            // Photos stuck with a permanent error go back to pending
            uploadDao.getMasterById(photoAutoId)?.let {
                // Only PERMANENT_ERROR is reset; DONE, ERROR and any other status stay unchanged.
                if (it.uploadStatus == PhotoMasterEntity.UploadStatus.PERMANENT_ERROR.name) {
                    uploadDao.updateBackendId(photoAutoId, PhotoMasterEntity.UploadStatus.PENDING.name)
                }
            }
        }
    }
}
