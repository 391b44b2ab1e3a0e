/*
 * Validates and repairs the timestamps and size of locally scanned items, then flags which items
 * need their file contents read again. align walks the list and checks for cancellation before
 * each item. For each item it builds one LazyItemDataProvider that supplies the file's current
 * info and any stored photo-master, local-file and photo-attr records. alignItem mutates the item
 * in place, filling each bad field from the file info first and then from a stored record, and
 * rejects the item when neither gives a usable value. Accepted items then go to
 * markContentReadingRequired, which compares the repaired values with the stored records.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.logging.Logger
import io.reactivex.disposables.Disposable
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class LocalAttrAligner(
    private val db: PhotoDatabase, private val outerDisposable: Disposable,
) {

    companion object {
        /**
         * A fixed 3650 days with no leap days, which is 315,360,000,000 ms; it sets the window
         * that decides whether a timestamp is in milliseconds.
         */
        private val TEN_YEARS_MILLIS = TimeUnit.DAYS.toMillis(365) * 10

        /**
         * Any value at or below 10,000, including zero and negatives, counts as missing and
         * triggers a fallback in alignItem.
         */
        private fun Long.isValidTimestamp() = this > 10_000
    }

    /**
     * Returns the same item objects, mutated in place, minus those that alignItem rejects, in
     * their original order. An empty input gives an empty list.
     */
    fun align(localScanItems: List<LocalScanItem>): List<LocalScanItem> =
        localScanItems
            .mapNotNullTo(ArrayList(localScanItems.size)) { item ->
                if (outerDisposable.isDisposed) {
                    // Disposal aborts the whole call with an exception rather than returning a
                    // partial list. Items processed before that point keep their changes.
                    throw CancellationException()
                }
                // One provider is created per item and passed to both alignItem and
                // markContentReadingRequired.
                val dataProvider = LazyItemDataProvider(item, db.photoMasterDao())
                val isValidItem = alignItem(item, dataProvider)
                if (!isValidItem) {
                    Logger.getDefaultLogger().debug(
                        "PhLocalAttrAlign",
                        "Skipping: can't fix one or more timestamps or file size of item $item"
                    )
                    // Items that could not be aligned are left out of the result
                    null
                } else {
                    // This must run after alignItem, because the change check compares the
                    // repaired size and modifiedAt with the stored records.
                    markContentReadingRequired(item, dataProvider)
                    item
                }
            }

    /**
     * Returns false as soon as one field cannot be repaired. Fields fixed before that point stay
     * changed on the item.
     */
    private fun alignItem(item: LocalScanItem, dataProvider: LazyItemDataProvider): Boolean {
        val fileModifiedAt = dataProvider.fileInfo.lastModified
        val fileSize = dataProvider.fileInfo.length
        if (!item.takenAt.isValidTimestamp()) {
            var s = "takenAt timestamp is invalid: ${item.takenAt};"
            if (fileModifiedAt.isValidTimestamp()) {
                s += " using fileModifiedAt: $fileModifiedAt; item was: $item"
                Logger.getDefaultLogger().debug("PhLocalAttrAlign", s)
                item.takenAt = fileModifiedAt

            } else {
                s += " fileModifiedAt is invalid: ${dataProvider.fileInfo};"
                val photoMasterEntity = dataProvider.photoMaster
                if (photoMasterEntity != null && photoMasterEntity.createdOrigAt.isValidTimestamp()) {
                    s += " reusing old value from photoMasterEntity: $photoMasterEntity; item was: $item"
                    Logger.getDefaultLogger().debug("PhLocalAttrAlign", s)
                    item.takenAt = photoMasterEntity.createdOrigAt

                } else {
                    s += " photoMasterEntity is null or contains invalid value: $photoMasterEntity," +
                            " item's timestamp can't be fixed, skipping item $item"
                    Logger.getDefaultLogger().error("PhLocalAttrAlign", s)
                    return false
                }
            }
        }
        if (!item.addedAt.isValidTimestamp()) {
            var s = "addedAt timestamp is invalid: ${item.addedAt};"
            if (fileModifiedAt.isValidTimestamp()) {
                s += " using fileModifiedAt: $fileModifiedAt; item was: $item"
                Logger.getDefaultLogger().debug("PhLocalAttrAlign", s)
                item.addedAt = fileModifiedAt

            } else {
                s += " fileModifiedAt is invalid: ${dataProvider.fileInfo};"
                val localFileEntity = dataProvider.photoLocal
                if (localFileEntity != null && localFileEntity.addedAt.isValidTimestamp()) {
                    s += " reusing old value from localFileEntity: $localFileEntity; item was: $item"
                    Logger.getDefaultLogger().debug("PhLocalAttrAlign", s)
                    item.addedAt = localFileEntity.addedAt

                } else {
                    s += " localFileEntity is null or contains invalid value: $localFileEntity," +
                            " timestamp can't be fixed, skipping item $item"
                    Logger.getDefaultLogger().error("PhLocalAttrAlign", s)
                    return false
                }
            }
        }
        // Unlike the checks above, modifiedAt is replaced whenever it differs from the file's
        // time, not only when it is invalid. If the file time is invalid, the stored local-file
        // value is used even when the item's own value was valid.
        if (item.modifiedAt != fileModifiedAt) {
            var s = "modifiedAt ${item.modifiedAt} not equal to fileModifiedAt: $fileModifiedAt;"
            if (fileModifiedAt.isValidTimestamp()) {
                s += " using fileModifiedAt; item was: $item"
                Logger.getDefaultLogger().debug("PhLocalAttrAlign", s)
                item.modifiedAt = fileModifiedAt

            } else {
                s += " fileModifiedAt is invalid: ${dataProvider.fileInfo};"
                val localFileEntity = dataProvider.photoLocal
                if (localFileEntity != null && localFileEntity.modifiedAt.isValidTimestamp()) {
                    s += " reusing old value from local-file entity: $localFileEntity; item was: $item"
                    Logger.getDefaultLogger().debug("PhLocalAttrAlign", s)
                    item.modifiedAt = localFileEntity.modifiedAt

                } else {
                    s += " localFileEntity is null or contains invalid value: $localFileEntity," +
                            " timestamp can't be fixed, skipping item $item"
                    Logger.getDefaultLogger().error("PhLocalAttrAlign", s)
                    return false
                }
            }
        }

        // Timestamps may come in microseconds or in seconds;
        // bring them back to milliseconds.
        val maxTimestamp = System.currentTimeMillis() + TEN_YEARS_MILLIS // 10 years after now
        // Example: if now plus ten years is 2,000,000,000,000 ms, the upper limit is that and the
        // lower limit is 2,000,000,000. A takenAt of 1,500,000,000 falls below the lower limit and
        // becomes 1,500,000,000,000. A takenAt of 1,500,000,000,000,000 exceeds the upper limit
        // and also becomes 1,500,000,000,000.
        val minTimestamp = (System.currentTimeMillis() + TEN_YEARS_MILLIS) / 1000
        if (item.takenAt > maxTimestamp) {
            Logger.getDefaultLogger().debug(
                "PhLocalAttrAlign",
                "takenAt timestamp is in microseconds, dividing by 1000. " +
                        "Item was: $item; upperLimit: $maxTimestamp"
            )
            item.takenAt /= 1000

        } else if (item.takenAt < minTimestamp) {
            Logger.getDefaultLogger().debug(
                "PhLocalAttrAlign",
                "takenAt timestamp is seconds, multiplying by 1000. " +
                        "Item was: $item; lowerLimit: $minTimestamp"
            )
            item.takenAt *= 1000
        }
        // Only takenAt gets the seconds correction; addedAt and modifiedAt are only divided when
        // too large. This scaling runs after the fallbacks, so values taken from file info or
        // stored records are scaled too.
        if (item.addedAt > maxTimestamp) {
            Logger.getDefaultLogger().debug(
                "PhLocalAttrAlign",
                "addedAt timestamp is in microseconds, dividing by 1000. " +
                        "Item was: $item; upperLimit: $maxTimestamp"
            )
            item.addedAt /= 1000
        }
        if (item.modifiedAt > maxTimestamp) {
            Logger.getDefaultLogger().debug(
                "PhLocalAttrAlign",
                "modifiedAt timestamp is in microseconds, dividing by 1000. " +
                        "Item was: $item; upperLimit: $maxTimestamp"
            )
            item.modifiedAt /= 1000
        }

        // An item size of zero is treated as wrong even when the file size is also zero. The file
        // size is used only when positive; otherwise the stored photo-attr size must be positive.
        if (item.size == 0L || item.size != fileSize) {
            var s = "item.size ${item.size} is zero or not equal to fileSize $fileSize;"
            if (fileSize > 0) {
                s += " using fileSize; item was $item"
                Logger.getDefaultLogger().debug("PhLocalAttrAlign", s)
                item.size = fileSize

            } else {
                s += " fileSize is invalid: ${dataProvider.fileInfo};"
                val photoAttrEntity = dataProvider.photoAttr
                if (photoAttrEntity != null && photoAttrEntity.size > 0) {
                    s += " reusing old size from photoAttrEntity: $photoAttrEntity; item was: $item"
                    Logger.getDefaultLogger().debug("PhLocalAttrAlign", s)
                    item.size = photoAttrEntity.size

                } else {
                    s += " photoAttrEntity is null or contains invalid value: $photoAttrEntity," +
                            " item.size can't be fixed, skipping item $item"
                    Logger.getDefaultLogger().error("PhLocalAttrAlign", s)
                    return false
                }
            }
        }

        return true
    }

    /**
     * Sets isFileContentModified to true when either stored record is missing, since there is
     * nothing to compare against. Otherwise it takes the result of isContentReadingRequired.
     */
    private fun markContentReadingRequired(item: LocalScanItem, dataProvider: LazyItemDataProvider) {
        val localFileEntity = dataProvider.photoLocal
        if (localFileEntity == null) {
            item.isFileContentModified = true
            Logger.getDefaultLogger().info(
                "PhLocalAttrAlign", "File content reading " +
                        "required because there is no local file entity. Item: $item"
            )
        } else {
            val photoAttrEntity = dataProvider.photoAttr
            if (photoAttrEntity == null) {
                item.isFileContentModified = true
                Logger.getDefaultLogger().info(
                    "PhLocalAttrAlign", "File content reading " +
                            "required because there is no photo-attr entity. Item: $item"
                )
            } else {
                item.isFileContentModified =
                    isContentReadingRequired(item, localFileEntity, photoAttrEntity)
            }
        }
    }

    /**
     * True when the size differs from the photo-attr record or modifiedAt differs from the
     * local-file record. Both item values are the ones alignItem just repaired and scaled.
     */
    private fun isContentReadingRequired(
        item: LocalScanItem, localFileEntity: LocalFileEntity, photoAttrEntity: PhotoAttrEntity,
    ): Boolean {
        val isSizeChanged = photoAttrEntity.size != item.size
        val isModificationTimeChanged = localFileEntity.modifiedAt != item.modifiedAt
        if (isSizeChanged || isModificationTimeChanged) {
            Logger.getDefaultLogger().info(
                "PhLocalAttrAlign", "File content reading required because" +
                        " isSizeChanged=$isSizeChanged, isModificationTimeChanged=$isModificationTimeChanged." +
                        " Item: $item, local-file: $localFileEntity, photo-attr: $photoAttrEntity"
            )
            return true
        }
        return false
    }
}
