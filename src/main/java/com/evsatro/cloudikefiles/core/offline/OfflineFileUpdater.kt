/*
 * Works through a Realm queue of offline file records on the thread that calls run, taking one
 * record at a time in queuedAt order. Each record is claimed by switching its pending status to an
 * in-progress one. It is then downloaded, uploaded, deleted or conflict-resolved through the
 * shared FileManager downloader and uploader. Transfers are started on those services and awaited
 * by blocking on a latch, while their result Singles are observed on a private HandlerThread
 * looper. On success the record becomes AVAILABLE with metadata fetched from the REST API under a
 * retry loop; on failure it gets an error status unless the run is cancelled, and a 401 stops the
 * whole run.
 */
package com.evsatro.cloudikefiles.core.offline

import android.os.HandlerThread
import com.evsatro.cloudikefiles.cache.safeParent
import com.evsatro.cloudikefiles.cache.withTrailingSlash
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikefiles.rest.RestApi
import com.evsatro.logging.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * One instance serves one run: run starts handlerThread, and starting a thread a second time
 * throws, so each pass needs a new updater. Cancellation is cooperative: isCancelled is checked
 * between files, before status writes and during retry sleeps.
 */
class OfflineFileUpdater : Runnable {

    /**
     * Read on each access rather than cached, so every use goes to the current
     * FileManager.instance.
     */
    private val core: FileManager
        get() = FileManager.instance

    /**
     * Opened in run on the calling thread and closed in its finally; a Realm instance is bound to
     * the thread that opened it, so every query and transaction here must stay on that thread.
     */
    private lateinit var realm: Realm

    /**
     * Built on first use from the FileManager's client builder, with a BASIC-level logging
     * interceptor that forwards each line to the verbose log.
     */
    private val httpClientLazy: Lazy<OkHttpClient> = lazy {
        core.createOkHttpClientBuilder().addInterceptor(HttpLoggingInterceptor {
            Logger.getDefaultLogger().verbose(TAG, it)
        }.setLevel(HttpLoggingInterceptor.Level.BASIC)).build()
    }
    private val httpClient by httpClientLazy

    /**
     * Retrofit API built on first use from the shared Retrofit builder and the logging client
     * above; only updateRemoteTimestamps calls it.
     */
    private val evsatroServiceLazy: Lazy<RestApi> = lazy {
        core.createRetrofitBuilder()
            .client(httpClient).build().create(RestApi::class.java)
    }
    private val evsatroService by evsatroServiceLazy

    /**
     * Set when a wait is interrupted; together with the updater thread's interrupt flag it decides
     * isCancelled.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * When null, only the cancelled flag can stop the loop.
     */
    private var updaterThread: Thread? = null
    /**
     * Waits before retry attempts 1 to 4 in retryRequest, so a request is tried at most five times
     * with 22 seconds of delay in all.
     */
    private val retryDelays = listOf<Long>(1, 4, 7, 10) // in seconds
    private val retryCount = retryDelays.size

    /**
     * The record being processed; processQueue assigns it before each processCurrentFile call and
     * every helper below reads it, so no helper may run before the first assignment.
     */
    private lateinit var currentFile: FileOfflineModel

    /**
     * Supplies the Looper on which transfer results are delivered, because the updater thread
     * itself is blocked on a latch while it waits.
     */
    private val handlerThread = HandlerThread("OfflineUpdaterListener")

    /**
     * Registers the thread whose interrupt flag isCancelled checks; an interrupt stops the loop
     * only if this is the thread running run.
     */
    fun setUpdaterThread(thread: Thread?) {
        updaterThread = thread
    }

    /**
     * The handler thread is started before the queue is processed, and it is stopped and the Realm
     * closed even if processQueue throws.
     */
    override fun run() {
        realm = core.realm
        handlerThread.start()
        try {
            processQueue()
        } finally {
            handlerThread.quitSafely()
            realm.close()
        }
    }

    /**
     * The loop ends when cancelled, when no pending record is left, or on a 401 from any
     * operation; other HttpExceptions only end the current file, and other exceptions escape to
     * run.
     */
    private fun processQueue() {
        Logger.getDefaultLogger().info(TAG, "File Sync Updater started")
        try {
            while (true) {
                if (isCancelled()) break
                // Claiming changes the record's status, so the same record is not returned again
                // on the next pass.
                currentFile = acquireNextPendingFile() ?: break
                try {
                    processCurrentFile()
                } catch (takeException: HttpException) {
                    // Any other HTTP code leaves the record's status as the handler set it, and
                    // the loop moves on to the next file.
                    if (takeException.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Logger.getDefaultLogger().error(
                            TAG,
                            "Unauthorized caught for file '$currentFile'; breaking the loop"
                        )
                        break
                    }
                }
            }
        } finally {
            // This also runs when an exception escapes, so "All files processed" is logged for any
            // uncancelled exit, including a 401 break.
            val message = if (!isCancelled()) {
                "All files processed"
            } else {
                "Updater cancelled/interrupted"
            }
            Logger.getDefaultLogger().verbose(TAG, message)
            Logger.getDefaultLogger().info(TAG, "File Sync Updater finished")
        }
    }

    private fun processCurrentFile() {
        // Dispatches on the in-progress status set by acquireNextPendingFile; a status matching no
        // branch does nothing.
        when (currentFile.status) {
            FileOfflineModel.Status.DOWNLOADING.name -> downloadFile()

            FileOfflineModel.Status.UPLOADING.name -> uploadFile()

            FileOfflineModel.Status.DELETING.name -> deleteFile()

            FileOfflineModel.Status.RESOLVING_CONFLICT.name -> resolveConflict()
        }
    }

    /**
     * Starts a download into localPath and blocks until DownloadItemOnSubs reports a result for
     * remotePath. SUCCEEDED refreshes metadata and marks the record available, and CANCELLED
     * returns with the status unchanged. Anything else marks an error and cancels the transfer. A
     * 401 from the transfer or from the metadata request is rethrown to processQueue.
     */
    private fun downloadFile() {
        Logger.getDefaultLogger().verbose(TAG, "Starting download file $currentFile")

        // Parent directories must exist before the downloader writes to localPath.
        File(currentFile.localPath).safeParent().mkdirs()
        // Local observation of this path stays off for the whole method and is switched back on in
        // finally, whatever the outcome.
        FileManager.offlineManager.localWatcher.setObserverActive(currentFile.localPath, false)
        FileManager.downloader.enqueue(currentFile.remotePath, currentFile.localPath, null, false)
        val downloadLatch = CountDownLatch(1)
        val errorRef = AtomicReference<Throwable>()
        var downloadResult: DownloadItemOnSubs.Result = DownloadItemOnSubs.Result.UNKNOWN
        // Unmanaged copy for the callbacks: they run on handlerThread, and a managed Realm object
        // may only be read on the thread of the Realm that produced it.
        val fileForLogs = realm.copyFromRealm(currentFile)
        // Subscription, delivery and disposal all happen on the handler looper; each callback
        // counts the latch down once, so the await below returns after the first result or error.
        val downloadDisposable = Single
            .create(DownloadItemOnSubs(currentFile.remotePath))
            .subscribeOn(AndroidSchedulers.from(handlerThread.looper))
            .unsubscribeOn(AndroidSchedulers.from(handlerThread.looper))
            .observeOn(AndroidSchedulers.from(handlerThread.looper))
            .subscribe({
                // Written on the handler thread and read after await; the latch countdown makes
                // the write visible to the waiting thread.
                downloadResult = it
                Logger.getDefaultLogger().verbose(
                    TAG, "Download $it for: " +
                            "remPath: ${fileForLogs.remotePath}; " +
                            "localPath: ${fileForLogs.localPath}"
                )
                downloadLatch.countDown()
            }, {
                Logger.getDefaultLogger().error(
                    TAG, "Download error detected for: " +
                            "remPath: ${fileForLogs.remotePath}; " +
                            "localPath: ${fileForLogs.localPath}", it
                )
                errorRef.set(it)
                downloadLatch.countDown()
            })
        try {
            // Blocks with no timeout; an interrupt throws InterruptedException into the generic
            // catch below.
            downloadLatch.await()
            // Both checks are needed because the success callback leaves errorRef null, while the
            // error callback leaves the result UNKNOWN.
            if (downloadResult == DownloadItemOnSubs.Result.SUCCEEDED && errorRef.get() == null) {
                updateRemoteTimestamps()
                Logger.getDefaultLogger().verbose(TAG, "Finished download file $currentFile")
                return
            }
            if (downloadResult == DownloadItemOnSubs.Result.CANCELLED && errorRef.get() == null) {
                Logger.getDefaultLogger().verbose(TAG, "Download file was cancelled: $currentFile")
                return
            }
            Logger.getDefaultLogger().error(TAG, "Error during download $currentFile", errorRef.get())
            // markErrorStatus does nothing once the run is cancelled or the record has been
            // deleted.
            markErrorStatus()
            FileManager.downloader.cancelByPath(currentFile.remotePath)
            val downloadError = errorRef.get()
            if (downloadError is HttpException
                && downloadError.code() == HttpURLConnection.HTTP_UNAUTHORIZED
            ) {
                // Thrown inside the try, so the HttpException handler below catches it, logs and
                // marks again, and rethrows it to processQueue.
                throw downloadError
            }
        } catch (th: HttpException) {
            Logger.getDefaultLogger().error(TAG, "HttpException ${th.code()} during download $currentFile", th)
            markErrorStatus()
            FileManager.downloader.cancelByPath(currentFile.remotePath)
            if (th.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw th
            }
        } catch (exception: Exception) {
            // Restoring the interrupt flag and setting cancelled makes isCancelled true, so
            // markErrorStatus below leaves the status unchanged and processQueue exits at its next
            // check.
            if (exception is InterruptedException) {
                Thread.currentThread().interrupt()
                cancelled.set(true)
            }
            Logger.getDefaultLogger().error(TAG, "Exception caught during download $currentFile", exception)
            markErrorStatus()
            FileManager.downloader.cancelByPath(currentFile.remotePath)
        } finally {
            // Disposing ends the result subscription if it has not delivered yet.
            downloadDisposable.dispose()
            FileManager.offlineManager.localWatcher.setObserverActive(currentFile.localPath, true)
        }
    }

    /**
     * Uploads localPath into remoteDir in overwrite mode and waits for UploadItemOnSubs to report
     * the result for remotePath. Only SUCCEEDED counts as success; any other result, including a
     * cancelled one, marks an error and cancels the upload. The remote watch for the path is
     * removed before enqueueing and re-added in finally.
     */
    private fun uploadFile() {
        Logger.getDefaultLogger().verbose(TAG, "Starting upload file $currentFile")
        FileManager.offlineManager.remotePathIndex.removeRemoteWatch(currentFile.remotePath)
        FileManager.uploader.enqueueFile(
            currentFile.localPath,
            currentFile.remoteDir,
            FileUploader.OverwriteMode.OVERWRITE
        )
        val uploadLatch = CountDownLatch(1)
        val errorRef = AtomicReference<Throwable>()
        var uploadResult: UploadItemOnSubs.Result = UploadItemOnSubs.Result.UNKNOWN
        // Unmanaged copy, as in downloadFile, so the callbacks can read it on the handler thread.
        val fileForLogs = realm.copyFromRealm(currentFile)
        val uploadDisposable = Single
            .create(UploadItemOnSubs(currentFile.remotePath))
            .subscribeOn(AndroidSchedulers.from(handlerThread.looper))
            .unsubscribeOn(AndroidSchedulers.from(handlerThread.looper))
            .observeOn(AndroidSchedulers.from(handlerThread.looper))
            .subscribe({
                uploadResult = it
                Logger.getDefaultLogger().verbose(
                    TAG, "Upload $it for: " +
                            "remPath: ${fileForLogs.remotePath}; " +
                            "localPath: ${fileForLogs.localPath}"
                )
                uploadLatch.countDown()
            }, {
                Logger.getDefaultLogger().error(
                    TAG, "Upload error detected for: " +
                            "remPath: ${fileForLogs.remotePath}; " +
                            "localPath: ${fileForLogs.localPath}", it
                )
                errorRef.set(it)
                uploadLatch.countDown()
            })
        try {
            uploadLatch.await()
            if (uploadResult == UploadItemOnSubs.Result.SUCCEEDED && errorRef.get() == null) {
                updateRemoteTimestamps()
                Logger.getDefaultLogger().verbose(TAG, "Finished upload file $currentFile")
                return
            }
            Logger.getDefaultLogger().error(TAG, "Error during upload $currentFile", errorRef.get())
            markErrorStatus()
            FileManager.uploader.cancelUpload(currentFile.remotePath)
            val uploadError = errorRef.get()
            if (uploadError is HttpException
                && uploadError.code() == HttpURLConnection.HTTP_UNAUTHORIZED
            ) {
                // As in downloadFile, this lands in the HttpException catch below and is rethrown
                // from there.
                throw uploadError
            }
        } catch (th: HttpException) {
            Logger.getDefaultLogger().error(TAG, "HttpException ${th.code()} during upload $currentFile", th)
            markErrorStatus()
            FileManager.uploader.cancelUpload(currentFile.remotePath)
            if (th.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw th
            }
        } catch (exception: Exception) {
            if (exception is InterruptedException) {
                Thread.currentThread().interrupt()
                cancelled.set(true)
            }
            Logger.getDefaultLogger().error(TAG, "Exception caught during upload $currentFile", exception)
            markErrorStatus()
            FileManager.uploader.cancelUpload(currentFile.remotePath)
        } finally {
            uploadDisposable.dispose()
            FileManager.offlineManager.remotePathIndex.addRemoteWatch(currentFile.remotePath)
        }
    }

    /**
     * Deletes the local file, then tries its parent directory, which File.delete removes only when
     * it is empty, then removes the record. Delete results are not checked, so the record is
     * removed even when a file remains on disk.
     */
    private fun deleteFile() {
        Logger.getDefaultLogger().verbose(TAG, "Starting delete file $currentFile")
        File(currentFile.localPath).delete()
        File(currentFile.localPath).safeParent().delete()
        // Read before deletion, because a deleted managed object can no longer be accessed for the
        // log line.
        val filePath = currentFile.localPath
        realm.executeTransaction {
            currentFile.deleteFromRealm()
        }
        Logger.getDefaultLogger().verbose(TAG, "Finished delete file $filePath")
    }

    /**
     * Keeps both versions: the local copy is moved to a cache file with a conflict name and queued
     * for upload into remoteDir, then the remote version is downloaded back to localPath. Only the
     * download is awaited; the upload is just enqueued. There is no CANCELLED branch here, so a
     * cancelled download is treated as an error.
     */
    private fun resolveConflict() {
        Logger.getDefaultLogger().verbose(TAG, "Starting conflict resolving for file $currentFile")

        FileManager.offlineManager.localWatcher.setObserverActive(currentFile.localPath, false)
        val oldFile = File(currentFile.localPath)
        // For example, report.pdf at 123456 ms becomes report_conflict_123456.pdf, and notes with
        // no extension becomes notes_conflict_123456.
        val conflictFileName = oldFile.nameWithoutExtension +
                "_conflict_" +
                System.currentTimeMillis() +
                if (oldFile.extension.isNotEmpty()) {
                    "." + oldFile.extension
                } else {
                    ""
                }
        val cachePath = FileManager.offlineManager.createCachePath(conflictFileName)
        File(cachePath).safeParent().mkdirs()
        // If the move fails, nothing is uploaded or downloaded; the record is marked as an error
        // and observation is restored before returning.
        if (!oldFile.renameTo(File(cachePath))) {
            Logger.getDefaultLogger().error(TAG, "Cannot move local copy to $cachePath for $currentFile")
            markErrorStatus()
            FileManager.offlineManager.localWatcher.setObserverActive(currentFile.localPath, true)
            return
        }
        // Used only for the log line; the uploader receives remoteDir and the cache path.
        val remotePath = currentFile.remoteDir.withTrailingSlash() + conflictFileName
        Logger.getDefaultLogger().verbose(TAG, "Uploading file: remPath: $remotePath; localPath: $cachePath")
        FileManager.uploader.enqueueFile(
            cachePath,
            currentFile.remoteDir,
            FileUploader.OverwriteMode.OVERWRITE
        )

        Logger.getDefaultLogger().verbose(TAG, "Downloading file $currentFile")
        // After the move localPath is free, so the remote version is written there.
        FileManager.downloader.enqueue(currentFile.remotePath, currentFile.localPath, null, false)

        val downloadLatch = CountDownLatch(1)
        val downloadErrorRef = AtomicReference<Throwable>()
        var downloadResult: DownloadItemOnSubs.Result = DownloadItemOnSubs.Result.UNKNOWN
        val fileForLogs = realm.copyFromRealm(currentFile)
        val downloadDisposable = Single
            .create(DownloadItemOnSubs(currentFile.remotePath))
            .subscribeOn(AndroidSchedulers.from(handlerThread.looper))
            .unsubscribeOn(AndroidSchedulers.from(handlerThread.looper))
            .observeOn(AndroidSchedulers.from(handlerThread.looper))
            .subscribe({
                downloadResult = it
                Logger.getDefaultLogger().verbose(
                    TAG, "Download $it for: " +
                            "remPath: ${fileForLogs.remotePath}; " +
                            "localPath: ${fileForLogs.localPath}"
                )
                downloadLatch.countDown()
            }, {
                Logger.getDefaultLogger().error(
                    TAG, "Download error detected for: " +
                            "remPath: ${fileForLogs.remotePath}; " +
                            "localPath: ${fileForLogs.localPath}", it
                )
                downloadErrorRef.set(it)
                downloadLatch.countDown()
            })
        try {
            downloadLatch.await()
            if (downloadResult == DownloadItemOnSubs.Result.SUCCEEDED && downloadErrorRef.get() == null) {
                updateRemoteTimestamps()
                Logger.getDefaultLogger().verbose(TAG, "Finished download file $currentFile")
                return
            }
            Logger.getDefaultLogger().error(TAG, "Error during download $currentFile", downloadErrorRef.get())
            markErrorStatus()
            FileManager.downloader.cancelByPath(currentFile.remotePath)
            val downloadError = downloadErrorRef.get()
            if (downloadError is HttpException
                && downloadError.code() == HttpURLConnection.HTTP_UNAUTHORIZED
            ) {
                throw downloadError
            }
        } catch (th: HttpException) {
            Logger.getDefaultLogger().error(TAG, "HttpException ${th.code()} during download $currentFile", th)
            markErrorStatus()
            FileManager.downloader.cancelByPath(currentFile.remotePath)
            if (th.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw th
            }
        } catch (exception: Exception) {
            if (exception is InterruptedException) {
                Thread.currentThread().interrupt()
                cancelled.set(true)
            }
            Logger.getDefaultLogger().error(TAG, "Exception caught during download $currentFile", exception)
            markErrorStatus()
            FileManager.downloader.cancelByPath(currentFile.remotePath)
        } finally {
            downloadDisposable.dispose()
            FileManager.offlineManager.localWatcher.setObserverActive(currentFile.localPath, true)
        }
    }

    /**
     * Finds the oldest record by ascending queuedAt whose status is one of the four pending ones,
     * and moves it to the matching in-progress status in the same write transaction. Returns null
     * when nothing is pending, which ends processQueue.
     */
    private fun acquireNextPendingFile(): FileOfflineModel? {
        Logger.getDefaultLogger().verbose(TAG, "Acquiring next pending file")
        // Refresh brings this thread's Realm up to date with writes committed by other threads, so
        // newly queued records are seen.
        realm.refresh()
        var result: FileOfflineModel? = null
        realm.executeTransaction {
            result = it
                .where(FileOfflineModel::class.java)
                .`in`(
                    FileOfflineModel::status.name, arrayOf(
                        FileOfflineModel.Status.UPLOAD_REQUIRED.name,
                        FileOfflineModel.Status.DOWNLOAD_REQUIRED.name,
                        FileOfflineModel.Status.DELETE_REQUIRED.name,
                        FileOfflineModel.Status.CONFLICT_DETECTED.name
                    )
                )
                .sort(FileOfflineModel::queuedAt.name)
                .findFirst()
            // UPLOAD_REQUIRED becomes UPLOADING, DOWNLOAD_REQUIRED becomes DOWNLOADING,
            // DELETE_REQUIRED becomes DELETING and CONFLICT_DETECTED becomes RESOLVING_CONFLICT;
            // the else branch cannot match a record selected by the query above.
            result?.let { file ->
                file.status = when (file.status) {
                    FileOfflineModel.Status.UPLOAD_REQUIRED.name ->
                        FileOfflineModel.Status.UPLOADING

                    FileOfflineModel.Status.DOWNLOAD_REQUIRED.name ->
                        FileOfflineModel.Status.DOWNLOADING

                    FileOfflineModel.Status.DELETE_REQUIRED.name ->
                        FileOfflineModel.Status.DELETING

                    FileOfflineModel.Status.CONFLICT_DETECTED.name ->
                        FileOfflineModel.Status.RESOLVING_CONFLICT

                    else -> throw IllegalStateException("Unsupported pending status ${file.status}")
                }.name
                Logger.getDefaultLogger().verbose(TAG, "File status changed: $file")
            }
        }
        return result
    }

    /**
     * Fetches the remote file's metadata through retryRequest, then passes its version and the
     * local file's modification time to markAvailable. Exceptions from retryRequest propagate into
     * the calling handler's catch blocks.
     */
    private fun updateRemoteTimestamps() {
        val remoteFile = retryRequest(
            evsatroService.getFile(
                core.token,
                currentFile.remotePath,
                false
            )
        )
        Logger.getDefaultLogger().verbose(TAG, remoteFile.toString())
        val localFile = File(currentFile.localPath)
        markAvailable(
            remoteFile.version,
            localFile.lastModified()
        )
    }

    /**
     * Skipped when cancelled, or when the record was deleted from Realm in the meantime, since
     * writing to a deleted object fails.
     */
    private fun markAvailable(size: Long, lastModified: Long) {
        if (isCancelled()) return
        if (!currentFile.isValid) return
        realm.executeTransaction {
            currentFile.status = FileOfflineModel.Status.AVAILABLE.name
            currentFile.size = size
            currentFile.lastModified = lastModified
            Logger.getDefaultLogger().verbose(TAG, "File model changed: $currentFile")
        }
    }

    /**
     * Sets SYNC_ERROR when a local copy still exists and FATAL_SYNC_ERROR when it does not; the
     * existence check runs before the transaction.
     */
    private fun markErrorStatus() {
        if (isCancelled()) return
        if (!currentFile.isValid) return
        val isLocalExists = File(currentFile.localPath).exists()
        realm.executeTransaction {
            currentFile.status = if (isLocalExists) {
                FileOfflineModel.Status.SYNC_ERROR.name
            } else {
                FileOfflineModel.Status.FATAL_SYNC_ERROR.name
            }
        }
    }

    /**
     * Sleeps in 10 ms steps, checks for cancellation after each one and returns true as soon as it
     * sees it. The range is inclusive, so 1 second gives 101 steps, about 1.01 s. An interrupt
     * during a sleep throws InterruptedException instead of returning.
     */
    private fun sleepWithCancellation(delaySeconds: Long): Boolean {
        for (i in 0..(delaySeconds * 100)) {
            Thread.sleep(10)
            if (isCancelled()) {
                Logger.getDefaultLogger().verbose(TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

    /**
     * Runs the Single synchronously and retries on network and server failures. A 401 or 404 is
     * rethrown at once; other HttpExceptions and IOExceptions are retried after the retryDelays
     * waits. For example, with a steady 500 there are five attempts, waiting 1, 4, 7 and 10 s
     * before the last four, and then the last HttpException is thrown.
     */
    private fun <T> retryRequest(single: Single<T>): T {
        var retry = 0
        var lastException: Throwable? = null
        do {
            try {
                if (retry > 0) {
                    // Delay
                    val delay = retryDelays[retry - 1]
                    Logger.getDefaultLogger().warn(TAG, "Delay retry by $delay second(s) for backend request")
                    // A cancellation during the wait aborts the whole request instead of retrying.
                    if (sleepWithCancellation(delay)) throw UpdateCancelledException()
                }
                // blockingGet wraps checked exceptions in a RuntimeException, so the cause is
                // rethrown to reach the typed catch blocks below; a RuntimeException with no cause
                // is rethrown as is.
                return try {
                    single.blockingGet()
                } catch (re: RuntimeException) {
                    re.cause?.let {
                        Logger.getDefaultLogger().verbose(TAG, "Unwrapping exception $re to ${re.cause}")
                        throw re.cause!!
                    }
                    throw re
                }
            } catch (httpException: HttpException) {
                if (httpException.code() == HttpURLConnection.HTTP_UNAUTHORIZED
                    || httpException.code() == HttpURLConnection.HTTP_NOT_FOUND
                ) {
                    Logger.getDefaultLogger().warn(
                        TAG, "SingleWrapper caught HttpException ${httpException.code()} " +
                                "for file $currentFile; skip the file"
                    )
                    throw httpException
                }
                Logger.getDefaultLogger().error(
                    TAG, "SingleWrapper caught HttpException: " +
                            httpException.message, httpException
                )
                lastException = httpException
            } catch (unknownHostException: UnknownHostException) {
                Logger.getDefaultLogger().warn(
                    TAG, "SingleWrapper caught UnknownHostException; " +
                            "probably internet connection lost; " +
                            "retry in hope connection will be restored soon: " +
                            unknownHostException.message
                )
                // UnknownHostException is an IOException, so it must be caught before the generic
                // clause; continue skips the shared increment below, which is why retry is
                // incremented here.
                retry++
                lastException = unknownHostException
                continue
            } catch (ex: IOException) {
                Logger.getDefaultLogger().error(
                    TAG, "SingleWrapper caught ${ex::class.java.simpleName} '${ex.message}'; " +
                            "retry count $retry", ex
                )
                lastException = ex
            }
            retry++
        } while (retry <= retryCount)
        // Reached only after every attempt failed with a retryable error, so lastException is set.
        throw lastException!!
    }


    /**
     * True once cancelled is set or the registered updater thread has been interrupted.
     */
    fun isCancelled(): Boolean {
        return cancelled.get() || updaterThread?.isInterrupted == true
    }

    companion object {
        private const val TAG = "FsOfflineUpdater"
    }
}
