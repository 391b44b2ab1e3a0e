/*
 * Scans MediaStore for media buckets as an RxJava Completable source and replaces the stored
 * bucket list with the result. subscribe walks every LocalMediaTypeContainer and picks one of
 * three query strategies by device API level and target SDK. It merges the resulting BucketEntity
 * values into a set and writes them through BucketStore inside runThrottled. Each strategy
 * registers a CancellationSignal as the emitter's cancellable so that disposal aborts a running
 * query, and the loops also poll isDisposed to stop early. The emitter field is set in subscribe
 * and must be set before any query helper runs.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.ContentResolver
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import java.io.File

internal class LocalBucketScanner : CompletableOnSubscribe {
    companion object {
        private const val TAG = "PhBucketScabOnSubs"
        private const val CAMERA_PATH_SUFFIX = "/DCIM/"
        /**
         * Resolved once for the class. readBucket marks any bucket whose folder path starts with
         * this DCIM directory as enabled.
         */
        private val STANDARD_CAMERA_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath

    }

    /**
     * Assigned at the start of subscribe; the query helpers read it for cancellation, so calling
     * them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var emitter: CompletableEmitter

    /**
     * Counts delimiter occurrences, ignoring any at the very end. For example,
     * "/storage/emulated/0/a.jpg" with "/0" splits into two pieces, giving 1, while "/a/0" splits
     * into "/a" and "", the trailing empty piece is dropped, and the result is 0.
     */
    private fun countSegments(repr: String, delimiter: String): Int {
        return repr.split(delimiter).dropLastWhile { it.isEmpty() }.size - 1
    }

    override fun subscribe(emitter: CompletableEmitter) {
        // A set, so entries that BucketEntity's equals treats as the same, found under several
        // media types, are kept once.
        val allBuckets: MutableSet<BucketEntity> = mutableSetOf()
        Logger.getDefaultLogger().info(TAG, "Start reading buckets on thread ${Thread.currentThread().name}")
        this.emitter = emitter
        Logger.getDefaultLogger().debug(TAG, "Standard path to camera folder: '$STANDARD_CAMERA_PATH'")
        Logger.getDefaultLogger().debug(TAG, "Camera path suffix: '$CAMERA_PATH_SUFFIX'")
        try {
            val startTime = System.currentTimeMillis()
            for (mediaTypeContainer in LocalMediaTypeContainer.values()) {
                allBuckets.addAll(scanBuckets(mediaTypeContainer))
                // Cancellation is checked after each media type. Returning here skips both the
                // database write and onComplete, though the finally block still logs.
                if (emitter.isDisposed) {
                    Logger.getDefaultLogger().info(TAG, "Fetching cancelled")
                    return
                }
            }
            Logger.getDefaultLogger().debug(TAG, "Found buckets: $allBuckets")
            val db = PhotoManager.getDatabase(false)
            db.runThrottled {
                addBucketsToDatabase(allBuckets, db)
            }
            val endTime = System.currentTimeMillis()
            val scanTime = endTime - startTime
            Logger.getDefaultLogger().debug(TAG, "Buckets scan took: $scanTime")
            // Completion is signalled only after the database write has returned.
            emitter.onComplete()
        } catch (e: Throwable) {
            // Any failure, including the database write, goes to tryOnError (dropped once
            // disposed) and is not rethrown.
            emitter.tryOnError(e)
        } finally {
            Logger.getDefaultLogger().info(TAG, "Finished reading buckets")
        }
    }

    /**
     * The whole scanned set becomes the list that saveBuckets treats as the only existing buckets.
     */
    private fun addBucketsToDatabase(buckets: Set<BucketEntity>, db: PhotoDatabase) {
        BucketStore.saveBuckets(buckets.toList(), db.photoAttrDao())
    }


    /**
     * Both the device level and the app's targetSdkVersion must reach a level for its strategy to
     * be used. A device on R with targetSdkVersion Q uses the paged query, and one on R with
     * targetSdkVersion P uses the legacy query.
     */
    private fun scanBuckets(mediaType: LocalMediaTypeContainer): List<BucketEntity> {
        val appInfo: ApplicationInfo = PhotoManager.context.applicationInfo
        val targetSdkVersion: Int = appInfo.targetSdkVersion
        Logger.getDefaultLogger().debug(TAG, "Device API level ${Build.VERSION.SDK_INT}; targetSdkVersion: $targetSdkVersion")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && targetSdkVersion >= Build.VERSION_CODES.R) {
            // Android 11+
            Logger.getDefaultLogger().debug(TAG, "Use Android 11+ approach")
            queryBucketsWithBundle(mediaType)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q) {
            // Android 10
            Logger.getDefaultLogger().debug(TAG, "Use Android 10 approach")
            queryBucketsPaged(mediaType)
        } else {
            // Android < 10
            Logger.getDefaultLogger().debug(TAG, "Use Android old approach")
            queryBucketsLegacy(mediaType)
        }
    }

    /**
     * Runs a single grouped query and gets one row per bucket. Rows must be at least previewSize
     * in both width and height, and the rows are sorted by bucket display name.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun queryBucketsWithBundle(mediaType: LocalMediaTypeContainer): List<BucketEntity> {
        Logger.getDefaultLogger().info(TAG, "Scanning buckets for mediaType: $mediaType")

        val cancellationSignal = CancellationSignal()
        // Each strategy call replaces the cancellable set for the previous media type, so only the
        // query now running is tied to disposal.
        emitter.setCancellable {
            cancellationSignal.cancel()
        }
        val contentUri: Uri = mediaType.contentUri
        val projection =
            arrayOf(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA)

        // Bundle with query arguments for DB query
        val bundle = Bundle()
        // image size selection
        bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.MediaColumns.WIDTH} >= ? AND ${MediaStore.MediaColumns.HEIGHT} >= ?" )
        // image size criteria
        bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(previewSize.x.toString(), previewSize.y.toString()))
        // Grouping by bucket id means readBucket sees one file path per bucket, which it uses to
        // derive the folder path.
        bundle.putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY,MediaStore.MediaColumns.BUCKET_ID)
        bundle.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)


        val buckets = mutableListOf<BucketEntity>()
        PhotoManager.context.contentResolver.query(
            contentUri,
            projection,
            bundle,
            cancellationSignal
        ).use { cursor ->
            if (cursor != null) {
                Logger.getDefaultLogger().debug(TAG, "Cursor has ${cursor.count} entries")

                val idColIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
                val nameColIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                val dataColIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                while (cursor.moveToNext()) {
                    val bucket = readBucket(cursor, idColIndex, nameColIndex, dataColIndex)
                    if (isBucketAccepted(bucket)) {
                        buckets.add(bucket)
                        Logger.getDefaultLogger().debug(TAG, "Bucket entity collected: $bucket")
                        // Disposal is checked only after a bucket has been added, so rows that are
                        // not accepted never stop the loop.
                        if (emitter.isDisposed) {
                            Logger.getDefaultLogger().info(TAG, "Collecting buckets cancelled")
                            break
                        }
                    }
                }
            }
        }

        return buckets
    }

    /**
     * Reads every matching file row in pages of 100 without grouping and removes duplicates by
     * bucket id. For example, 250 matching rows give pages at offsets 0, 100 and 200 with 100, 100
     * and 50 rows. A fourth query at offset 250 returns no rows and ends the loop.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun queryBucketsPaged(mediaType: LocalMediaTypeContainer): List<BucketEntity> {
        Logger.getDefaultLogger().info(TAG, "Scanning buckets for mediaType: $mediaType")

        val cancellationSignal = CancellationSignal()
        emitter.setCancellable {
            cancellationSignal.cancel()
        }
        val projection =
            arrayOf(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA)

        val selection = "${MediaStore.MediaColumns.WIDTH} >= ? AND ${MediaStore.MediaColumns.HEIGHT} >= ?"
        val selectionArgs = arrayOf(previewSize.x.toString(), previewSize.y.toString())
        var offset = 0
        val limit = 100
        val allBuckets = mutableMapOf<String, BucketEntity>()
        while (true) {
            // The limit is appended to the sort-order string because this query overload takes no
            // separate limit argument.
            val limitClause = " LIMIT $limit OFFSET $offset"
            val hasMoreItems = PhotoManager.context.contentResolver.query(
                mediaType.contentUri,
                projection,
                selection,
                selectionArgs,
                "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME}$limitClause",
                cancellationSignal
            )
                .use { cursor ->
                    if (cursor == null) {
                        // A null cursor, an empty page or disposal all return false, which ends
                        // paging.
                        false
                    } else if (cursor.count <= 0) {
                        Logger.getDefaultLogger().debug(TAG, "No more items found of type $mediaType")
                        false
                    } else {
                        if (emitter.isDisposed) {
                            Logger.getDefaultLogger().info(TAG, "Fetching items cancelled")
                            false
                        } else {
                            collectBuckets(cursor, allBuckets)
                            // The offset advances by the rows actually returned, so a short last
                            // page still leads to one more query, which comes back empty.
                            offset += cursor.count
                            true
                        }
                    }
                }
            if (!hasMoreItems) {
                break
            }
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(TAG, "Fetching items cancelled")
                break
            }
        }
        // mutableMapOf keeps insertion order, so buckets come out in the order their first file
        // was seen, which follows the display-name sort.
        return allBuckets.values.toList()
    }


    /**
     * Fills the map with the first accepted row of each bucket id not already present. A row that
     * throws while being read is logged and skipped, so one bad row does not abort the page.
     */
    private fun collectBuckets(
        cursor: Cursor,
        buckets: MutableMap<String, BucketEntity>
    ) {
        val idColIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
        val nameColIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val dataColIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)

        with(cursor) {
            while (moveToNext()) {
                try {
                    val id = getString(idColIndex)
                    // Checked before readBucket, so later files of a known bucket cost only one
                    // column read.
                    if (buckets.containsKey(id)) continue

                    val bucket = readBucket(cursor, idColIndex, nameColIndex, dataColIndex)
                    if (isBucketAccepted(bucket)) {
                        buckets[id] = bucket
                        Logger.getDefaultLogger().debug(TAG, "Bucket entity collected: $bucket")
                        if (emitter.isDisposed) break
                    }
                } catch (e: Exception) {
                    Logger.getDefaultLogger().error(TAG, "Error processing bucket", e)
                }
            }
        }
    }

    /**
     * Injects a GROUP BY through the selection string for older providers. The provider wraps the
     * selection in parentheses, so the appended ")" closes that group and "(2" is closed by the
     * provider's own ")". For a PHOTO container the WHERE becomes "(1 AND width>=320 AND
     * height>=240) GROUP BY 1,(2)".
     */
    private fun queryBucketsLegacy(mediaType: LocalMediaTypeContainer): List<BucketEntity> {
        Logger.getDefaultLogger().info(TAG, "Scanning buckets for mediaType: $mediaType")

        val cancellationSignal = CancellationSignal()
        emitter.setCancellable {
            cancellationSignal.cancel()
        }
        @Suppress("DEPRECATION")
        val projection =
            arrayOf(MediaStore.Images.Media.BUCKET_ID,  MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA)

        // Query only not empty images
        val selection = StringBuilder("1").also {
            // Here only PHOTO containers get the size filter, whereas the other two strategies
            // filter every media type by width and height.
            if (mediaType.mediaType == PhotoAttrEntity.MediaType.PHOTO) {
                it.append(" AND ").append(MediaStore.MediaColumns.WIDTH).append(">=").append(previewSize.x)
                it.append(" AND ").append(MediaStore.MediaColumns.HEIGHT).append(">=").append(previewSize.y)
            }
        }.append(")").toString()


        val groupBy = " GROUP BY 1,(2"

        val buckets = mutableListOf<BucketEntity>()
        PhotoManager.context.contentResolver.query(
            mediaType.contentUri,
            projection,
            selection + groupBy,
            null,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            cancellationSignal
        ).use { cursor ->
            if (cursor != null) {
                Logger.getDefaultLogger().debug(TAG, "Cursor has ${cursor.count} entries")

                val idColIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
                val nameColIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                val dataColIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                while (cursor.moveToNext()) {
                    val bucket = readBucket(cursor, idColIndex, nameColIndex, dataColIndex)
                    if (isBucketAccepted(bucket)) {
                        buckets.add(bucket)
                        Logger.getDefaultLogger().debug(TAG, "Bucket entity collected: $bucket")
                        if (emitter.isDisposed) {
                            Logger.getDefaultLogger().info(TAG, "Collecting buckets cancelled")
                            break
                        }
                    }
                }
            }
        }

        return buckets
    }

    /**
     * Builds an entity from the current cursor row. The folder path is the file path up to its
     * last separator, and a null display name becomes "/". A null DATA value throws at
     * substringBeforeLast: in collectBuckets that row is skipped, while in the other strategies
     * the exception reaches subscribe and ends the scan through tryOnError.
     */
    private fun readBucket(
        cursor: Cursor,
        idColIndex: Int,
        nameColIndex: Int,
        dataColIndex: Int
    ): BucketEntity {
        val id = cursor.getString(idColIndex)
        var name = cursor.getString(nameColIndex) ?: "/"
        val filePath = cursor.getString(dataColIndex)
        Logger.getDefaultLogger().debug(TAG, "Bucket found. id: '$id', name: '$name', path: '$filePath'")
        val bucketPath = filePath.substringBeforeLast(File.separator)
        // If value.bucketName == '0' and 0 appears only once in path, then put the artificial unique '/' name
        if ((name == "0") && (countSegments(filePath, "/0") == 1)) {
            name = "/"
        }
        // Buckets inside the camera folder are enabled
        var someBool = false
        // "/storage/emulated/0/DCIM" matches by prefix even without a trailing slash, while a path
        // such as "/storage/XXXX/DCIM/Camera" on another volume matches through the "/DCIM/"
        // suffix test.
        if (bucketPath.startsWith(STANDARD_CAMERA_PATH)) someBool = true
        else if (bucketPath.contains(CAMERA_PATH_SUFFIX)) someBool = true
        return BucketEntity(
            id, bucketPath, name,
            isEnabled = someBool
        )
    }

    /**
     * Every bucket is accepted; all three strategies call this single check.
     */
    private fun isBucketAccepted(it: BucketEntity): Boolean {
        return true
    }

}
