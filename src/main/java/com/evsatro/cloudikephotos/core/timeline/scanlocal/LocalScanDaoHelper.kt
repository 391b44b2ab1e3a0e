/*
 * Reconciles batches of scanned local media items with the photo database. Each item does one of
 * four things: it adds a local-file row to an existing photo-attr with the same checksum, creates
 * a new photo-attr, photo-master and local-file trio, relinks a known file whose checksum changed,
 * or refreshes a known file whose modification time grew. A scan calls initNonExistingFileIds
 * first, then processLocalItems once per batch, then cleanupNonExisting. The shared
 * nonExistingFileIds set starts with every stored id and loses each id seen during the batches, so
 * the ids left at cleanup go to the DAO as files no longer found. When a batch adds or relinks
 * photos, a fixed sequence of DAO consistency calls runs afterwards.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dao.FavoriteDao
import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDao
import com.evsatro.cloudikephotos.core.data.deleted.DeletedPhotoDao
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity.UploadStatus
import com.evsatro.cloudikephotos.util.FileInfo
import com.evsatro.logging.Logger
import kotlin.system.measureTimeMillis

/**
 * One instance carries state across the three public calls of a scan through nonExistingFileIds.
 */
class LocalScanDaoHelper {


    companion object {
        private const val TAG = "PhLocalScanDaoHlp"

        /**
         * The custom getter looks up the default logger on every use instead of caching it.
         */
        private val logger get() = Logger.getDefaultLogger()
    }


    /**
     * Filled by initNonExistingFileIds and read by processLocalItems and cleanupNonExisting.
     * Touching it before initialization throws UninitializedPropertyAccessException.
     */
    private lateinit var nonExistingFileIds: HashSet<Long>


    /**
     * Returns the milliseconds spent in updateItems. That time includes the consistency calls but
     * not the media-store emptiness check.
     */
    fun processLocalItems(itemList: List<LocalScanItem>, db: PhotoDatabase): Long {
        // Checked once per batch. When the media-store table is empty, null is passed as the
        // deleted-photo DAO, so markDeletedIfFound and unmarkDeletedIfMissing do nothing for the
        // whole batch.
        val canLinkWithMediaStore = !db.mediaStoreDao().isEmpty()
        var duration = 0L
        db.runThrottled {
            duration = measureTimeMillis {
                updateItems(
                    itemList, db.photoMasterDao(), db.photoAttrDao(),
                    if (canLinkWithMediaStore) db.mediaStoreDao() else null
                )
            }
        }
        return duration
    }

    /**
     * Must run before the first processLocalItems of a scan. Every stored id starts out presumed
     * missing until an item proves it present.
     */
    fun initNonExistingFileIds(db: PhotoDatabase) {
        nonExistingFileIds = HashSet(db.photoMasterDao().getAllIds())
    }

    /**
     * Hands the ids still left in the set to deleteNonExisting, then empties the media-store table
     * inside the same runThrottled block.
     */
    fun cleanupNonExisting(db: PhotoDatabase) {
        db.runThrottled {
            val deleteNonExistingDuration = measureTimeMillis {
                deleteNonExisting(db.photoMasterDao(), db.photoAttrDao())
            }
            logger.info(TAG, "#benchmark-local DeleteNonExisting took $deleteNonExistingDuration")
            db.mediaStoreDao().clear()
        }
        // The set stays initialized but empty. If a later scan skips initNonExistingFileIds, its
        // cleanup passes an empty list and nothing is removed.
        nonExistingFileIds.clear()
    }


    /**
     * Walks the batch in order with one DAO lookup per item, keyed by the item's localId. It only
     * runs the consistency calls if at least one item created a photo or changed its checksum.
     */
    private fun updateItems(
        list: List<LocalScanItem>,
        photoMasterDao: PhotoMasterDao, favoriteDao: FavoriteDao, deletedPhotoDao: DeletedPhotoDao?
    ) {
        var consistencyReassign = 0L
        var consistencyClean = 0L
        var consistencyDeleteLocal = 0L
        var consistencyDeleteOrphan = 0L
        var consistencyUpdateFavorites = 0L

        // A snapshot of the enabled bucket ids, taken once per batch so each item's favorite check
        // is a set lookup.
        val favorites = HashSet(favoriteDao.getEnabledBucketIds())

        var isConsistencyLinkUpdateRequired = false

        val duration = measureTimeMillis {
            for (item in list) {

                logger.info(TAG, "Start processing local file: $item")

                val checksum = item.checksum
                val isFavorite = favorites.contains(item.bucketId)
                val localFile = photoMasterDao.getLocalFileWithChecksum(item.localId)

                // No stored local file has this localId. A checksum is required because both
                // branches below build a photo-attr from it.
                if (localFile == null) {
                    if (checksum != null) {
                        val anotherPhotoAttr = photoMasterDao.getAttrByBackendId(checksum)
                        if (anotherPhotoAttr != null) {
                            // The photo is identical to the one that is already existing.
                            // So we don't create anything, except for another LocalFileEntity.

                            // Create LocalFileEntity
                            val newLocalFile =
                                createLocalFile(item, anotherPhotoAttr, isFavorite, photoMasterDao)
                            logger.info(TAG, "Local file created for existing photo-attr. Local file: $newLocalFile")

                            // This only rewrites the existing photo-attr and master if that photo
                            // is still local-only. Otherwise it just logs.
                            updateExistingByAttrId(
                                item, anotherPhotoAttr.autoId, photoMasterDao, deletedPhotoDao
                            )

                            // Make sure existing PhotoAttr is linked to some of local files
                            val existingPhotoAttr = photoMasterDao.getAttr(anotherPhotoAttr.autoId)!!
                            if (existingPhotoAttr.fileId == 0L) {
                                existingPhotoAttr.fileId = newLocalFile.autoId
                                existingPhotoAttr.filePath = newLocalFile.path
                                existingPhotoAttr.fileLocalId = newLocalFile.localId
                                photoMasterDao.updateAttr(existingPhotoAttr)
                                logger.info(
                                    TAG,
                                    "Existing photo-attr's refs assigned to local file. " +
                                            "Photo-attr: $existingPhotoAttr, local-file: $newLocalFile"
                                )
                            }
                        } else {
                            // New photo

                            // Insert PhotoAttr
                            val newPhotoAttr = createPhotoAttr(item, isFavorite, photoMasterDao)
                            logger.info(TAG, "Photo-attr created: $newPhotoAttr")

                            // Insert PhotoMaster
                            val newPhotoMaster =
                                createPhotoMaster(item, newPhotoAttr, photoMasterDao, deletedPhotoDao)
                            logger.info(TAG, "Photo created: $newPhotoMaster")

                            // Insert LocalFileEntity
                            val newLocalFile =
                                createLocalFile(item, newPhotoAttr, isFavorite, photoMasterDao)
                            logger.info(TAG, "Local file created: $newLocalFile")

                            // Update PhotoAttr
                            newPhotoAttr.fileId = newLocalFile.autoId
                            newPhotoAttr.filePath = newLocalFile.path
                            newPhotoAttr.fileLocalId = newLocalFile.localId
                            photoMasterDao.updateAttr(newPhotoAttr)
                            logger.info(
                                TAG,
                                "Photo-attr's refs assigned to local file. " +
                                        "Photo-attr: $newPhotoAttr, local-file: $newLocalFile"
                            )
                        }
                        // Set for both the "same checksum exists" and "brand new" branches, so any
                        // insert triggers the consistency calls after the loop.
                        isConsistencyLinkUpdateRequired = true
                    } else {
                        // Nothing is inserted, so the same file is reported again on every scan
                        // until it has a checksum.
                        logger.error(TAG, "Item has no checksum, but it's new file, skipping: $item")
                    }
                } else {
                    // Removed before any checksum check, so a file that exists but cannot be
                    // updated is still kept at cleanup.
                    nonExistingFileIds.remove(localFile.file.localId)
                    if (checksum != null) {
                        // Example: the stored checksum is c1 and the scan reports c2. The file is
                        // moved to the photo-attr for c2, which is created if absent, and the
                        // consistency calls become due.
                        if (checksum != localFile.checksum) {
                            // Checksum was changed
                            logger.info(
                                TAG,
                                "Local file checksum was changed. New checksum: '$checksum'," +
                                        " existing local file $localFile"
                            )

                            // Link existing LocalFileEntity to the photo with the new checksum
                            linkLocalFile(localFile.file, item, photoMasterDao, deletedPhotoDao)
                            // A checksum change counts as a relink. A modification-time change
                            // alone (below) does not trigger the consistency calls.
                            isConsistencyLinkUpdateRequired = true
                        } else {
                            // Checksum wasn't changed

                            // But there are file content changes
                            if (item.modifiedAt > localFile.file.modifiedAt) {

                                // Update LocalFileEntity
                                copyLocalFile(localFile.file, item, photoMasterDao)

                                // Update existing photo
                                updateExistingByAttrId(
                                    item, localFile.file.attrId, photoMasterDao, deletedPhotoDao
                                )
                            }
                        }
                    } else {
                        // Without a checksum, only the local-file row is refreshed, because
                        // rebuilding the photo-attr needs one. For example, a stored modifiedAt of
                        // 1000 and an item value of 1500 copy the row, while 1000 against 1000
                        // changes nothing.
                        if (item.modifiedAt > localFile.file.modifiedAt) {
                            // Update LocalFileEntity
                            copyLocalFile(localFile.file, item, photoMasterDao)
                        }
                    }
                }
            }
        }
        // The five calls run in this fixed order, each timed on its own for the benchmark log
        // line. deleteNonExisting repeats the same sequence.
        if (isConsistencyLinkUpdateRequired) {
            consistencyReassign = measureTimeMillis {
                photoMasterDao.clearGroups()
            }
            consistencyClean = measureTimeMillis {
                photoMasterDao.resetUploads()
            }
            consistencyDeleteLocal = measureTimeMillis {
                photoMasterDao.clearSearch()
            }
            consistencyDeleteOrphan = measureTimeMillis {
                photoMasterDao.clearTemp()
            }
            consistencyUpdateFavorites = measureTimeMillis {
                favoriteDao.updatePhotoAttrsBucketEnabled()
            }
            logger.info(
                TAG,
                "#benchmark-local updateItems $duration; " +
                        "reassign $consistencyReassign; " +
                        "clean $consistencyClean; " +
                        "deleteLocal $consistencyDeleteLocal; " +
                        "deleteOrphan $consistencyDeleteOrphan; " +
                        "updateBuckets $consistencyUpdateFavorites; " +
                        "total consistency ${
                            consistencyReassign +
                            consistencyClean + consistencyDeleteLocal + consistencyDeleteOrphan + consistencyUpdateFavorites
                        }"
            )
        } else {
            logger.info(TAG, "#benchmark-local updateItems $duration; no consistency links need update")
        }
    }

    /**
     * The remaining ids are passed as one list to a chunked DAO call, whose returned count is
     * logged. The same five consistency calls as in updateItems then follow.
     */
    private fun deleteNonExisting(
        photoMasterDao: PhotoMasterDao, favoriteDao: FavoriteDao
    ) {

        val deletedCount = photoMasterDao.countByLocalIdsInChunks(nonExistingFileIds.toList())
        logger.debug(TAG, "Deleted non existing local file records: $deletedCount")

        // Update records with possible consistency errors
        photoMasterDao.clearGroups()
        photoMasterDao.resetUploads()
        photoMasterDao.clearSearch()
        photoMasterDao.clearTemp()
        favoriteDao.updatePhotoAttrsBucketEnabled()
    }

    //region Creators

    private fun createPhotoAttr(
        item: LocalScanItem,
        isFavorite: Boolean, photoMasterDao: PhotoMasterDao
    ): PhotoAttrEntity {
        // The id generated on insert is written back, because callers use autoId right away as the
        // attrId of the master and local file.
        val newPhotoAttr = newPhotoAttr(item)
        newPhotoAttr.isBucketEnabled = isFavorite

        // Insert and assign generated PhotoAttr.id
        newPhotoAttr.autoId = photoMasterDao.insertAttr(newPhotoAttr)
        return newPhotoAttr
    }

    /**
     * Requires an attr that is already inserted, since its autoId becomes the master's attrId.
     */
    private fun createPhotoMaster(
        item: LocalScanItem, attr: PhotoAttrEntity,
        photoMasterDao: PhotoMasterDao, deletedPhotoDao: DeletedPhotoDao?
    ): PhotoMasterEntity {
        val photoMaster = newPhotoMaster(item)
        photoMaster.attrId = attr.autoId
        // The deleted flag is decided before the insert, so the row is stored with its final flag
        // in a single write.
        markDeletedIfFound(photoMaster, item, deletedPhotoDao)
        photoMaster.autoId = photoMasterDao.insertMaster(photoMaster)
        return photoMaster
    }

    /**
     * Inserted with an attrId and bucket flag only. The reverse link from the attr to this file is
     * set by the caller afterwards.
     */
    private fun createLocalFile(
        item: LocalScanItem, attr: PhotoAttrEntity,
        isFavorite: Boolean, photoMasterDao: PhotoMasterDao
    ): LocalFileEntity {
        val localFile = newLocalFile(item)
        localFile.attrId = attr.autoId
        localFile.isBucketEnabled = isFavorite
        localFile.autoId = photoMasterDao.insertPhotoExtra(localFile)
        return localFile
    }

    /**
     * Rebuilds the row from the scanned item and keeps only autoId, attrId and isBucketEnabled
     * from the stored file. Path, bucket and timestamps all come from the item. The passed entity
     * is not modified, and callers ignore the returned copy.
     */
    private fun copyLocalFile(
        existingFile: LocalFileEntity, item: LocalScanItem,
        photoMasterDao: PhotoMasterDao
    ): LocalFileEntity {
        val localFile = newLocalFile(item)
        localFile.autoId = existingFile.autoId
        localFile.attrId = existingFile.attrId
        localFile.isBucketEnabled = existingFile.isBucketEnabled
        photoMasterDao.updatePhotoExtra(localFile)
        return localFile
    }

    /**
     * Reached only from branches where item.checksum is non-null, which newPhotoAttr requires.
     */
    private fun updateExistingByAttrId(
        item: LocalScanItem, attrId: Long,
        photoMasterDao: PhotoMasterDao, deletedPhotoDao: DeletedPhotoDao?
    ) {
        // Updates happen only when isNotUploaded is true, the master has no backendId, and its status
        // is PENDING, ERROR or PERMANENT_ERROR. Every other case is only logged.
        if (photoMasterDao.isNotUploaded(attrId)) {
            val existingPhotoAttr = photoMasterDao.getAttr(attrId)
            if (existingPhotoAttr != null) {

                // Looked up by the attr id passed in, under the DAO's own method name.
                val existingPhoto = photoMasterDao.getMasterByLocalId(attrId)
                if (existingPhoto != null
                    && existingPhoto.backendId == null
                    && listOf(
                        UploadStatus.PENDING.name,
                        UploadStatus.ERROR.name,
                        UploadStatus.PERMANENT_ERROR.name
                    ).contains(existingPhoto.uploadStatus)
                ) {

                    // Update PhotoAttr
                    val newPhotoAttr = newPhotoAttr(item)
                    // The id, file references and favorite flag carry over so the update hits the
                    // same row and the attr stays linked to its local file. Everything else is
                    // taken from the scanned item.
                    newPhotoAttr.autoId = existingPhotoAttr.autoId
                    newPhotoAttr.fileId = existingPhotoAttr.fileId
                    newPhotoAttr.filePath = existingPhotoAttr.filePath
                    newPhotoAttr.fileLocalId = existingPhotoAttr.fileLocalId
                    // Save existing isFavorite
                    newPhotoAttr.isBucketEnabled = existingPhotoAttr.isBucketEnabled
                    photoMasterDao.updateAttr(newPhotoAttr)
                    logger.info(TAG, "Photo-attr was updated from $existingPhotoAttr to $newPhotoAttr")

                    // Update PhotoMaster
                    val orig = existingPhoto.copy()
                    // The orig copy is taken first so the log shows the before and after states.
                    // Only createdOrigAt and possibly isDeleted change on the master.
                    existingPhoto.createdOrigAt = item.takenAt
                    unmarkDeletedIfMissing(existingPhoto, item, deletedPhotoDao)
                    photoMasterDao.updateMaster(existingPhoto)
                    logger.info(TAG, "Photo-master was updated from $orig to $existingPhoto")
                } else {
                    logger.info(TAG, "Photo-master nor photo-attr were not updated because of photo-master status: $existingPhoto")
                }
            } else {
                logger.warn(
                    TAG,
                    "Photo-master nor photo-attr were not updated because " +
                            " photo-attr not found. attrAutoId: $attrId"
                )
            }
        } else {
            logger.info(TAG, "Photo-master nor photo-attr were not updated because it's not local-only: attrAutoId: $attrId")
        }
    }

    /**
     * Moves a known local file to the photo-attr matching its new checksum, creating that attr and
     * its master if none exists. The old attr the file pointed to is left as it is.
     */
    private fun linkLocalFile(
        existingFile: LocalFileEntity, item: LocalScanItem,
        photoMasterDao: PhotoMasterDao, deletedPhotoDao: DeletedPhotoDao?
    ) {
        // If there isn't any PhotoAttr with this checksum,
        // both a PhotoAttr and a PhotoMaster are created
        val newPhotoAttr: PhotoAttrEntity
        // Non-null here because the only caller is inside a checksum != null branch.
        val checksum = item.checksum!!
        val existingPhotoAttr = photoMasterDao.getAttrByBackendId(checksum)
        if (existingPhotoAttr == null) {
            // Insert new Photo (create)

            // Create PhotoEntity
            newPhotoAttr = createPhotoAttr(item, existingFile.isBucketEnabled, photoMasterDao)
            // Update reference from LocalFile to PhotoAttr
            newPhotoAttr.fileId = existingFile.autoId
            newPhotoAttr.filePath = existingFile.path
            newPhotoAttr.fileLocalId = existingFile.localId
            photoMasterDao.updateAttr(newPhotoAttr)
            logger.info(TAG, "Photo-attr created: $newPhotoAttr")

            // Create PhotoMaster
            val newPhotoMaster = createPhotoMaster(item, newPhotoAttr, photoMasterDao, deletedPhotoDao)
            logger.info(TAG, "Photo-master created: $newPhotoMaster")
        } else {
            // Update existing photo (update)
            updateExistingByAttrId(item, existingPhotoAttr.autoId, photoMasterDao, deletedPhotoDao)
            // Link local file to the existing photo
            newPhotoAttr = photoMasterDao.getAttr(existingPhotoAttr.autoId)!!
        }

        // Update reference on existing local file
        existingFile.attrId = newPhotoAttr.autoId
        // attrId is assigned on existingFile before copying, so the rebuilt row carries the new
        // link.
        copyLocalFile(existingFile, item, photoMasterDao)

        // Link the photo-attr to this local file if it isn't linked to any
        if (newPhotoAttr.fileId == 0L) {
            // Update reference on new PhotoEntity
            newPhotoAttr.fileId = existingFile.autoId
            // In the create branch fileId was already set above. This block matters for an
            // existing attr that is not yet linked to any file.
            newPhotoAttr.filePath = existingFile.path
            newPhotoAttr.fileLocalId = existingFile.localId
            photoMasterDao.updateAttr(newPhotoAttr)
        }
    }

    /**
     * Every new master starts as PENDING. The caller fills in attrId and the database assigns
     * autoId.
     */
    private fun newPhotoMaster(item: LocalScanItem) = PhotoMasterEntity(
        autoId = 0L,
        attrId = 0L,
        createdOrigAt = item.takenAt,
        uploadStatus = UploadStatus.PENDING.name,
    )

    private fun newPhotoAttr(item: LocalScanItem): PhotoAttrEntity {
        // Throws NullPointerException for an item without a checksum. Every path that reaches here
        // has already checked for that.
        val checksum = item.checksum!!
        return PhotoAttrEntity(
            0L, 0L, null,
            item.localId,
            item.mediaType.name,
            item.mimeType,
            item.width,
            item.height,
            item.longitude,
            item.latitude,
            item.size,
            checksum,
            false
        )
    }

    /**
     * Ids start at 0 and the bucket flag starts as false. Callers overwrite them after building
     * the row.
     */
    private fun newLocalFile(item: LocalScanItem): LocalFileEntity {
        return LocalFileEntity(
            autoId = 0L,
            attrId = 0L,
            localId = item.localId,
            path = item.path,
            bucketId = item.bucketId,
            takenAt = item.takenAt,
            addedAt = item.addedAt,
            modifiedAt = item.modifiedAt,
            isBucketEnabled = false,
        )
    }

    /**
     * If a deleted-photo record matches the item's path, file name and size, the new master is
     * created already marked deleted. With a null DAO the master stays as built.
     */
    private fun markDeletedIfFound(
        master: PhotoMasterEntity, item: LocalScanItem, deletedPhotoDao: DeletedPhotoDao?
    ) {
        if (deletedPhotoDao != null) {
            val fileName = FileInfo(item.path).name
            val deletedPhoto = deletedPhotoDao.findDeletedPhoto(item.path, fileName, item.size)
            if (deletedPhoto != null) {
                master.isDeleted = true
                logger.info(
                    TAG,
                    "Mgr_34_35: found deleted photo $deletedPhoto for item $item." +
                            " Made new photo deleted: $master"
                )
            }
        }
    }

    /**
     * The reverse of markDeletedIfFound, applied only to masters already flagged as deleted. If no
     * matching deleted-photo record exists any more, the flag is cleared. Masters that are not
     * deleted are never marked here.
     */
    private fun unmarkDeletedIfMissing(
        master: PhotoMasterEntity, item: LocalScanItem, deletedPhotoDao: DeletedPhotoDao?
    ) {
        if (deletedPhotoDao != null && master.isDeleted) {
            val fileName = FileInfo(item.path).name
            val deletedPhoto = deletedPhotoDao.findDeletedPhoto(item.path, fileName, item.size)
            if (deletedPhoto == null) {
                logger.info(
                    TAG,
                    "Mgr_34_35: deleted photo not found for item $item, but existing photo marked as deleted: $master." +
                            " Making it non-deleted."
                )
                master.isDeleted = false
            }
        }
    }

    //endregion Creators
}
