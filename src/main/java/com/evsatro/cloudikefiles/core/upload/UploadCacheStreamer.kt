/*
 * Copies each upload's source content URI into a local cache file, then hands the model back to
 * the uploader. start() builds a coroutine scope on a four-thread pool and relaunches every
 * non-cancelled model in CACHING state. startStreaming() launches one job per destPath;
 * streamFile() copies in 256 KiB chunks, checking free space and cancellation on each chunk. When
 * a job ends, the model is reloaded on a single-thread Realm dispatcher and cleanupAfterStream()
 * decides its status. start() must run before startStreaming() or copyStream(), because scope is
 * lateinit.
 */
package com.evsatro.cloudikefiles.core.upload

import android.content.Intent
import android.net.Uri
import android.os.StatFs
import android.util.Base64
import com.evsatro.cloudikefiles.cache.DigestUtil
import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.realm.Realm
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.DecimalFormat
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

private const val LOG_TAG = "FsUpCacheStreamer"

class UploadCacheStreamer(private val fileUploader: FileUploader) {

    companion object {
        data class FreeSpaceInfo(val total: Long, val available: Long)

        /**
         * ensureCacheDir() runs on every call, so each per-chunk space check resolves the cache
         * directory again before StatFs reads it.
         */
        fun getFreeSpaceInfo(): FreeSpaceInfo {
            val cacheDirPath = FileManager.cacheManager.ensureCacheDir()
            val stats = StatFs(cacheDirPath)
            return FreeSpaceInfo(stats.totalBytes, stats.availableBytes)
        }

        /**
         * The folder is the URL-safe, unwrapped Base64 of the MD5 of destPath, and the file keeps
         * destPath's last segment. So two destinations ending in the same file name get separate
         * folders. Throws NullPointerException when destPath is null.
         */
        fun cacheFilePath(model: FileUploadModel): String {
            val digest = DigestUtil.digest(model.destPath!!.toByteArray(), "MD5")
            val dirName = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP)
            val cacheDir = File(
                FileManager.cacheManager.ensureCacheDir() +
                        "upload_cache", dirName
            )
            return File(cacheDir, File(model.destPath!!).name).absolutePath
        }
    }

    /**
     * Replaced with a new scope by each start(); after stop() it stays cancelled until start()
     * runs again.
     */
    @Volatile
    private lateinit var scope: CoroutineScope
    /**
     * Up to four copies hold threads at once. A blocking read keeps its thread until it returns.
     */
    private val uploadDispatcher =
        Executors.newFixedThreadPool(4).asCoroutineDispatcher()
    /**
     * Keyed by destPath. Finished jobs are not removed here; only stopStreaming() and stop()
     * remove entries. startStreaming() overwrites an entry whose job is no longer active.
     */
    private val streamingJobs = mutableMapOf<String?, Job>()
    /**
     * One thread, so each Realm opened by withRealm is used and closed on the thread that opened
     * it.
     */
    private val singleThreadDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    fun start() {
        Logger.getDefaultLogger().verbose(LOG_TAG, "Starting streaming all model in 'caching' state")
        // SupervisorJob keeps one failed copy from cancelling the other jobs in the scope.
        scope = CoroutineScope(CoroutineName("FsUploadStreamer") + uploadDispatcher + SupervisorJob())
        scope.launch {
            withRealm { realm ->
                realm.executeTransaction { r: Realm ->
                    val cachingModels = r
                        .where(FileUploadModel::class.java)
                        .equalTo(FileUploadModel::isCancelled.name, false)
                        .equalTo(
                            FileUploadModel::status.name,
                            FileUploadModel.Status.CACHING.name
                        ).findAll()
                    for (cachingModel in cachingModels) {
                        // init cache file path
                        cachingModel.remoteId = cacheFilePath(cachingModel)
                        startStreaming(cachingModel)
                    }
                }
            }
        }
    }

    /**
     * The 500 ms timer only gives cancelled jobs time to run their cleanup; it does not wait for
     * them.
     */
    fun stop(): Completable {
        // stop all jobs
        return if (this::scope.isInitialized) {
            Logger.getDefaultLogger().verbose(LOG_TAG, "Stopping all streaming")
            scope.cancel()
            streamingJobs.clear()
            Completable.timer(500, TimeUnit.MILLISECONDS)
        } else {
            Logger.getDefaultLogger().verbose(LOG_TAG, "Streamer not initialized - skipping shutdown")
            Completable.complete()
        }
    }

    fun startStreaming(uploadModel: FileUploadModel) {
        Logger.getDefaultLogger().info(LOG_TAG, "Start streaming $uploadModel")
        // Throws UninitializedPropertyAccessException if start() has never run.
        if (!scope.isActive) return
        require(uploadModel.isManaged)

        // The unmanaged copy lets streamFile read the fields on a pool thread, since a managed
        // Realm object is tied to its own thread.
        val unmanagedModel = uploadModel.realm.copyFromRealm(uploadModel)

        // start streaming job for model
        val currentJob = streamingJobs[unmanagedModel.destPath]
        // A second request for a destPath that is still streaming is ignored.
        if (currentJob != null && currentJob.isActive) {
            Logger.getDefaultLogger().warn(LOG_TAG, "Model is already being streamed: $uploadModel")
            return
        }

        val job = scope.launch {
            // Every exception is caught here, cancellation included, so the Realm cleanup below
            // always runs.
            var e: Exception? = null
            try {
                streamFile(unmanagedModel) // suspend
            } catch (ex: Exception) {
                e = ex
            }

            // NonCancellable lets the cleanup suspend and finish even though the job itself was
            // cancelled.
            withContext(NonCancellable) {
                withRealm { realm ->
                    val model = realm.where(FileUploadModel::class.java)
                        .equalTo(FileUploadModel::destPath.name, unmanagedModel.destPath)
                        .findFirst()
                    // The model may have been deleted while it was copying; that case is only
                    // logged.
                    if (model != null) {
                        finishStreaming(
                            model,
                            e
                        )
                    } else {
                        Logger.getDefaultLogger().error(
                            LOG_TAG,
                            "Model not found: '${unmanagedModel.destPath}'"
                        )
                    }
                }
            }
        }
        // Stored after launch, so the job may already be running before it appears in the map.
        streamingJobs[unmanagedModel.destPath] = job
    }

    fun stopStreaming(uploadModel: FileUploadModel) {
        // stop streaming for model
        val job = streamingJobs[uploadModel.destPath]
        if (job != null) {
            // Cancellation surfaces at the next yield() in copyStream. streamFile then deletes the
            // partial file, and cleanupAfterStream releases the URI permission.
            job.cancel()
        }
        streamingJobs.remove(uploadModel.destPath)
        // cache file will be deleted in streamFile
    }

    /**
     * tempPath holds the source URI. A SecurityException is logged and not rethrown.
     */
    private fun releaseUriPermission(model: FileUploadModel) {
        model.tempPath?.let { path ->
            try {
                val context = FileManager.appContext
                context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(path),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                Logger.getDefaultLogger().info(LOG_TAG, "Persistable uri permission released for model $model")
            } catch (e: SecurityException) {
                Logger.getDefaultLogger().info(LOG_TAG, "Error releasing persistable permission for $model", e)
            }
        }
    }

    private fun finishStreaming(model: FileUploadModel, e: Exception?) {
        finishStreamingTask(model, e)
    }

    private fun finishStreamingTask(model: FileUploadModel, e: Exception?) {
        Logger.getDefaultLogger().info(LOG_TAG, "Finishing streaming $model, exception: $e")
        require(model.isManaged)
        model.realm.executeTransaction { realm -> cleanupAfterStream(e, model, realm) }
    }

    /**
     * Success: release permission, set PENDING, run the next uploader. Cancellation: delete the
     * cache file, clear remoteId, release permission, leave status as it is. Any other failure:
     * delete and clear as well, set PENDING and run the next uploader, but keep the permission.
     */
    private fun cleanupAfterStream(
        e: Exception?,
        model: FileUploadModel,
        realm: Realm
    ) {
        if (e != null) {
            val cachePath = model.remoteId
            if (cachePath != null) { // remoteId is used as destination path for streaming
                File(cachePath).delete()
                // delete upload folder
                File(parentPath(cachePath)).delete()
                model.remoteId = null
            }
            if (e is CancellationException) {
                releaseUriPermission(model)
            } else {
                model.status = FileUploadModel.Status.PENDING.name
                fileUploader.runNextUploader()
            }
        } else {
            releaseUriPermission(model)
            model.status = FileUploadModel.Status.PENDING.name
            fileUploader.runNextUploader()
        }
    }

    private suspend fun streamFile(uploadModel: FileUploadModel) {
        Logger.getDefaultLogger().info(LOG_TAG, "Streaming file ${uploadModel.remoteId}")
        // Needs the unmanaged copy made in startStreaming, with tempPath and remoteId both set.
        if (uploadModel.isManaged) throw IllegalArgumentException("Expected unmanaged upload model")
        val sourceUri = uploadModel.tempPath ?: throw IllegalArgumentException("Source Uri is null")
        val destFilePath = uploadModel.remoteId ?: throw IllegalArgumentException("Cache path is null")
        val destFile = File(destFilePath)
        if (destFile.parentFile != null) {
            // Creates the hashed folder from cacheFilePath before the output stream opens.
            destFile.parentFile!!.mkdirs()
        }
        try {
            val sourceContentStream =
                FileManager.appContext.contentResolver.openInputStream(Uri.parse(sourceUri))
            // openInputStream can return null, so that case is turned into an exception.
            if (sourceContentStream == null) throw FileNotFoundException("Can't get stream for '$sourceUri'")
            sourceContentStream.use { dataStream ->
                FileOutputStream(destFile).use { fileStream ->
                    copyStream(dataStream, fileStream, 256 * 1024)
                }
            }
            Logger.getDefaultLogger().info(LOG_TAG, "Streaming file complete ${uploadModel.remoteId}")
        } catch (e: Exception) {
            // Also catches cancellation thrown by yield(). The partial file is removed and the
            // exception is rethrown to the job in startStreaming.
            Logger.getDefaultLogger().warn(LOG_TAG, "Error streaming file ${uploadModel.remoteId}", e)
            // cleanup
            destFile.delete()
            File(parentPath(destFilePath)).delete()
            throw e
        }
    }


    private suspend fun copyStream(
        input: InputStream,
        output: OutputStream,
        bufferSize: Int
    ): Long {
        // If the scope is already cancelled, nothing is read and 0 is returned; the empty
        // destination file already exists.
        if (!scope.isActive) {
            Logger.getDefaultLogger().warn(LOG_TAG, "Scope is not active")
            return 0
        }
        var bytesCopied: Long = 0
        val buffer = ByteArray(bufferSize)
        var bytes = input.read(buffer)
        while (bytes >= 0) {
            // yield() is the cancellation point for each chunk; a read that blocks is not
            // interrupted by it.
            yield()
            // Space is checked before the write, so a chunk that would cross the reserve is never
            // written.
            checkFreeSpace(bytes.toLong())
            output.write(buffer, 0, bytes)
            bytesCopied += bytes.toLong()
            bytes = input.read(buffer)
        }
        return bytesCopied
    }

    @Throws(IOException::class)
    private fun checkFreeSpace(bytesToWrite: Long) {
        val spaceInfo = getFreeSpaceInfo()
        val totalSpace = spaceInfo.total
        val freeSpace = spaceInfo.available
        // The reserve is the larger of 2 GiB and 10% of the volume. On 64 GB it is 6.4 GB; on 16
        // GB, 10% is 1.6 GB, so 2,147,483,648 applies. With 2,147,745,792 available and a
        // 262,144-byte chunk, bytesLeft equals the reserve and the check throws.
        val minBytesLeft = 2147483648L.coerceAtLeast((totalSpace * 0.1f).toLong())
        val bytesLeft = freeSpace - bytesToWrite
        if (bytesLeft <= minBytesLeft) {
            // Groups digits by thousands in the message.
            val formatter = DecimalFormat(",###")

            throw IOException(
                "Local storage space is low!" +
                        " Remaining: " + formatter.format(bytesLeft) +
                        "; Min: " + formatter.format(minBytesLeft) +
                        "; Free: " + formatter.format(freeSpace) +
                        "; Total: " + formatter.format(totalSpace)
            )
        }
    }

    private suspend fun <T> withRealm(block: (Realm) -> T): T {
        return withContext(singleThreadDispatcher) {
            // The Realm is closed once block returns, so managed objects from it must not be used
            // after that.
            FileManager.instance.realm.use { realm ->
                return@withContext block.invoke(realm)
            }
        }
    }
}
