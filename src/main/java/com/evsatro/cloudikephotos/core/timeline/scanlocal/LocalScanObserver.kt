/*
 * Consumes one container's stream of MediaStore cursors, one page at a time: each cursor is read
 * into LocalScanItem rows, passed through LocalAttrAligner.align and
 * LocalContentReader.readItemFiles, written with LocalScanDaoHelper.processLocalItems, and then
 * signalled on the two subjects. The helpers are built in onStart, which DisposableObserver runs
 * on subscription, so onNext depends on it. Disposal is checked per row and between stages, and
 * failures are kept in error rather than thrown, leaving LocalMediaScanner to rethrow them once
 * the synchronous subscription returns.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.logging.Logger
import io.reactivex.observers.DisposableObserver
import io.reactivex.subjects.BehaviorSubject
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

class LocalScanObserver(
    private val context: Context,
    private val db: PhotoDatabase,
    private val localScanDaoHelper: LocalScanDaoHelper,
    private val mediaTypeContainer: LocalMediaTypeContainer,
    private val scanStatusSubj: BehaviorSubject<ScanStatus>,
    private val firstChunkReadSubj: BehaviorSubject<Boolean>,
) : DisposableObserver<Cursor>() {

    private lateinit var attrAligner: LocalAttrAligner
    private lateinit var contentReader: LocalContentReader

    var error: Throwable? = null
        private set
    private var processedCount = 0
    /**
     * Sums DB time only for chunks that finished without disposal, whereas processedCount counts a
     * chunk before its write.
     */
    private var updateTimeMs = 0L
    private var cancelled = false

    override fun onStart() {
        super.onStart()
        attrAligner = LocalAttrAligner(db, this)
        contentReader = LocalContentReader(context, this)
    }

    /**
     * Cancellation-type failures are stored in error and the observer disposes itself, so later
     * rows and stages stop; other throwables are not caught here.
     */
    override fun onNext(cursor: Cursor) {
        try {
            processCursor(cursor)
        } catch (err: CancellationException) {
            cancelled = true
            error = err
            dispose()
        } catch (err: InterruptedException) {
            cancelled = true
            error = err
            dispose()
        } catch (err: InterruptedIOException) {
            cancelled = true
            error = err
            dispose()
        }
    }

    /**
     * Records the error only; the scanner throws it after subscribeWith returns.
     */
    override fun onError(err: Throwable) {
        Logger.getDefaultLogger().warn(TAG, "Error reading media repository", err)
        error = err
    }

    override fun onComplete() {
        Logger.getDefaultLogger().verbose(TAG, "#benchmark-local Total photos read: $processedCount")
        Logger.getDefaultLogger().verbose(TAG, "#benchmark-local Total update photos in db took $updateTimeMs")
    }

    private fun processCursor(cursor: Cursor) {
        // use closes the cursor as soon as rows are read, before the slower alignment and file
        // stages.
        val items = cursor.use { readItems(it, mediaTypeContainer) }
        // Each isDisposed check drops the chunk before the next stage starts; items already
        // written by processLocalItems stay in the database even if a later check skips the
        // notifications.
        if (isDisposed) return
        val alignedItems = attrAligner.align(items)
        if (isDisposed) return
        val readyItems = contentReader.readItemFiles(alignedItems, mediaTypeContainer)
        if (isDisposed) return

        processedCount += readyItems.size
        val startTimeMs = System.currentTimeMillis()
        val updatePhotosTimeMs = localScanDaoHelper.processLocalItems(readyItems, db)
        val total = System.currentTimeMillis() - startTimeMs
        Logger.getDefaultLogger().verbose(TAG, "#benchmark-local Items added so far: $processedCount; Items added now: ${readyItems.size}")
        Logger.getDefaultLogger().verbose(TAG, "#benchmark-local DB transaction took $total; updatePhotos took $updatePhotosTimeMs; transaction overhead time: ${total - updatePhotosTimeMs}")

        if (isDisposed) return
        updateTimeMs += total

        // Notify that the first chunk has been read
        firstChunkReadSubj.onNext(true)

        // Notify that we have made some progress
        scanStatusSubj.value!!.also {
            scanStatusSubj.onNext(it.copy(localScanStatus = ScanStatus.Status.RUNNING))
        }
    }

    private fun readItems(cursor: Cursor, container: LocalMediaTypeContainer): List<LocalScanItem> {
        // Indices are resolved once per cursor; getColumnIndexOrThrow throws when a column is
        // absent, and since that happens outside the per-row try, it leaves readItems.
        val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        val mimeTypeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
        val bucketIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
        val dateTakenCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
        val dateAddedCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED)
        val dateModifiedCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED)
        val widthCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
        val heightCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
        val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
        val idCol = cursor.getColumnIndexOrThrow("")
        val totalCount = cursor.count
        val items = ArrayList<LocalScanItem>(totalCount)
        // A row that throws is logged and skipped while the loop goes on; disposal breaks out and
        // the rows gathered so far are returned.
        while (cursor.moveToNext()) {
            try {
                if (isDisposed) {
                    Logger.getDefaultLogger().info(TAG, "Fetching items cancelled")
                    break
                }

                // MediaStore keeps DATE_ADDED and DATE_MODIFIED in seconds, so they are multiplied
                // into milliseconds like DATE_TAKEN, e.g. 5 becomes 5000.
                val item = LocalScanItem(
                    cursor.getLong(idCol),
                    cursor.getString(dataCol),
                    cursor.getString(bucketIdCol),
                    cursor.getLong(dateTakenCol),
                    1000L * cursor.getLong(dateAddedCol),
                    1000L * cursor.getLong(dateModifiedCol),
                    0.0,
                    0.0,
                    cursor.getInt(widthCol),
                    cursor.getInt(heightCol),
                    cursor.getLong(sizeCol),
                    cursor.getString(mimeTypeCol),
                    container.mediaType,
                    false,
                    null,
                )

                if (shouldInclude(item)) {
                    Logger.getDefaultLogger().verbose(TAG, "Local scan item prepared: $item")
                    val w = item.width
                    val h = item.height
                    // && binds tighter than ||, so a row is dropped when either positive dimension
                    // is below previewSize; a zero counts as unknown, e.g. width 0 with a height
                    // under previewSize.y is still dropped by the height test.
                    if (w > 0 && w < previewSize.x || h > 0 && h < previewSize.y) {
                        Logger.getDefaultLogger().verbose(TAG, "Too small dimensions. Skipping item: $item")
                        continue
                    }
                    items.add(item)
                }
            } catch (err: Throwable) {
                Logger.getDefaultLogger().warn(TAG, "Error occurred during processing item", err)
            }
        }
        return items
    }

    private fun shouldInclude(item: LocalScanItem) = true

    companion object {
        private const val TAG = "PhMediaRepoObserver"
    }
}
