/*
 * Downloads a list of photos from the backend into a filesystem path or a document Uri, and
 * reports progress as an RxJava ObservableOnSubscribe. subscribe stores the emitter, checks
 * storage permissions and emits an initial status, then runDownloads walks the items. For each
 * item, downloadFileWithRetry calls downloadFile, which fetches metadata and prepares the
 * destination. readAndSaveContentWithRetry then streams the content with resumable Range requests
 * through copyStream and ProgressObserver. The emitter, currentStatus, currentItem and the read
 * buffer are shared fields, and each emitted status is a copy of the previous one. Failures are
 * sorted into retryable and final; the first final failure stops the batch and becomes onError,
 * otherwise the stream completes.
 */
package com.evsatro.cloudikephotos.core.download

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.util.NetworkStateMonitor
import com.evsatro.cloudikephotos.util.addIfNotNull
import com.evsatro.cloudikephotos.util.hasAllPermissions
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.LazyThreadSafetyMode
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.HttpException

/**
 * The private primary constructor takes a ready DownloadDestination, and the two public
 * constructors below choose DestFileContext or DestUriContext. checkPermissions, downloadFile and
 * emitFinalStatus branch on which one it is, while the current subscription's emitter and item
 * live in fields.
 */
class PhotoDownloader private constructor(
    private val photoList: List<PhotoItem>,
    private val database: PhotoDatabase,
    private val destContext: DownloadDestination,
    private val verbose: Boolean,
) : ObservableOnSubscribe<DownloadStatus> {

    private val TAG = "PhDownloader" + verbose.toFlagSuffix()

    /**
     * Writes into a filesystem directory path; checkPermissions tests destPath against appDirs to
     * decide which storage permission is needed.
     */
    constructor(
        photoList: List<PhotoItem>,
        destPath: String,
        createNoMediaFile: Boolean,
        verbose: Boolean,
        db: PhotoDatabase,
    ) : this(
        photoList,
        db,
        DestFileContext(destPath, createNoMediaFile, verbose),
        verbose
    )

    /**
     * Writes through a document Uri; checkPermissions returns true for this destination without
     * any check.
     */
    constructor(
        photoList: List<PhotoItem>,
        destUri: Uri,
        createNoMediaFile: Boolean,
        verbose: Boolean,
        db: PhotoDatabase
    ) : this(
        photoList,
        db,
        DestUriContext(destUri, createNoMediaFile, verbose),
        verbose
    )


    /**
     * Built on first use, which is the getPhotoContent metadata request in downloadFile.
     */
    private val httpClient: OkHttpClient by lazy { PhotoManager.createHttpClientBuilder().build() }
    private val evsatroService: PhotosApi by lazy {
        PhotoManager.createRetrofitBuilder()
            .client(httpClient)
            .build()
            .create(PhotosApi::class.java)
    }

    /**
     * A second client instance, used only through evsatroServiceWithoutLogger for the byte-range
     * content requests in readAndSaveContentWithRetry.
     */
    private val httpClientWithoutLogger: OkHttpClient by lazy {
        PhotoManager.createHttpClientBuilder().build()
    }
    private val evsatroServiceWithoutLogger: PhotosApi by lazy {
        PhotoManager.createRetrofitBuilder()
            .client(httpClientWithoutLogger)
            .build()
            .create(PhotosApi::class.java)
    }

    /**
     * Delay before each retry, indexed by tries - 1: the first attempt runs at once, then retries
     * wait 3, 6, 10, 14 and 18 seconds. With retryCount 5 and the loop condition tries <=
     * retryCount, a step runs at most six times and waits about 51 seconds in total.
     */
    private val retryDelays = listOf<Long>(3, 6, 10, 14, 18)  // seconds
    private val retryCount = retryDelays.size

    /**
     * Set first thing in subscribe; isDisposed and every emit method read it, so no other method
     * may run before subscribe.
     */
    private lateinit var emitter: ObservableEmitter<DownloadStatus>
    /**
     * Holds the last emitted status; every later status is a copy of it, so the first emission in
     * subscribe must come before any progress update.
     */
    private lateinit var currentStatus: DownloadStatus
    /**
     * Item being processed by runDownloads, read by downloadFile for its backend id and by log
     * messages.
     */
    private lateinit var currentItem: PhotoItem

    /**
     * Collects the parent directories of the app's own storage, such as the parent of each
     * external files dir and the parent of filesDir. checkPermissions treats any destination
     * containing one of them as app-specific, and no locking is used since only checkPermissions
     * reads the list.
     */
    private val appDirs: List<String> by lazy(LazyThreadSafetyMode.NONE) {
        val dirs = mutableListOf<String>()
        // getExternalFilesDirs returns one entry per storage volume and may hold null for an
        // unavailable volume, so nulls are dropped before taking parents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val appExternalPaths = PhotoManager.context.getExternalFilesDirs(null)
                .filterNotNull()
                .mapNotNull { it.parent }
            dirs.addAll(appExternalPaths)
        } else {
            // Older devices expose only the primary external files dir, which may be null.
            val appExternalPath = PhotoManager.context.getExternalFilesDir(null)
            dirs.addIfNotNull(appExternalPath?.parent)
        }

        val appInternalPath = PhotoManager.context.filesDir

        dirs.addIfNotNull(appInternalPath.parent)

        Logger.getDefaultLogger().verbose(TAG, "App dirs are: $dirs")
        dirs
    }

    /**
     * One 50 KiB read buffer reused by copyStream for every file and every retry.
     */
    private val buffer by lazy { ByteArray(50 * 1024) }


    /**
     * The emitter is stored first because checkPermissions may emit an error through it. The
     * initial status is emitted before runDownloads because later statuses are copies of
     * currentStatus. A failed permission check ends the subscription before any download starts.
     */
    override fun subscribe(e: ObservableEmitter<DownloadStatus>) {
        this.emitter = e

        if (!checkPermissions()) return

        val totalSize = photoList.size

        // The empty target list type must match destContext, because emitFinalStatus casts
        // downloadedTargets to FileTargets or UriStatus accordingly.
        val initialDownloadedTargets = when (destContext) {
            is DestFileContext -> FileTargets(listOf())
            is DestUriContext -> UriStatus(listOf())
        }
        // Initial status: the total item count, zero progress for the current photo, and no
        // targets yet.
        emitStatus(
            DownloadStatus(
                totalSize,
                0F,
                initialDownloadedTargets
            )
        )

        runDownloads()
    }

    /**
     * Processes items in order and ends the stream exactly once from the finally block: onComplete
     * when no exception was recorded, otherwise onError with it. Any exception escaping
     * downloadFileWithRetry breaks the loop, so the remaining items are not tried. subscribe
     * ignores the returned flag.
     */
    private fun runDownloads(): Boolean {
        Logger.getDefaultLogger().info(TAG, "File Downloader started")
        var filesDownloaded = false

        var lastException: Throwable? = null
        try {
            for (photoItem in photoList) {
                currentItem = photoItem
                try {
                    // Items without a backend id are logged and skipped without failing the batch;
                    // downloadFile relies on backendId being non-null.
                    if (currentItem.backendId == null) {
                        Logger.getDefaultLogger()
                            .error(TAG, "Photo item has no backend id, skipping $currentItem")
                        continue
                    }
                    // After disposal the loop keeps walking the list but starts no new downloads.
                    if (isDisposed()) {
                        onFileFinished()
                        continue
                    }
                    downloadFileWithRetry()

                    // downloadFileWithRetry returns without throwing when a retry wait is cut
                    // short or a DownloadCancelledException reaches it, so disposal is checked
                    // here to discard the partial destination.
                    if (isDisposed() || isCancelled()) {
                        destContext.discard(DownloadCancelledException())
                        onCancelled()
                    }
                    filesDownloaded = true
                } catch (e: HttpException) {
                    lastException = e
                    break
                } catch (e: SSLPeerUnverifiedException) {
                    Logger.getDefaultLogger().warn(TAG, "SSL pinning error on file: $currentItem", e)
                    lastException = SSLPinningException(e)
                    break
                } catch (e : SSLHandshakeException) {
                    if (e.cause is CertificateException) {
                        Logger.getDefaultLogger().warn(TAG, "SSL pinning error on file: $currentItem", e)
                        lastException = SSLPinningException(e)
                    } else {
                        Logger.getDefaultLogger()
                            .warn(TAG, "SSL handshake failed on file $currentItem", e)
                        lastException = e
                    }
                    break
                } catch (e: Exception) {
                    lastException = e
                    break
                }
            }
        } finally {
            Logger.getDefaultLogger().verbose(
                TAG,
                if (isDisposed()) "Download cancelled/interrupted" else "All files processed"
            )
            // lastException stays null when every item succeeded, lacked a backend id, or was
            // walked past after disposal.
            if (lastException == null) {
                emitComplete()
            } else {
                emitError(lastException)
            }
            Logger.getDefaultLogger().info(TAG, "Downloader finished")
        }
        return filesDownloaded
    }

    /**
     * Runs downloadFile for currentItem and sorts its failures. Retried: HTTP codes other than 401
     * and 404, SocketTimeoutException, handshake failures without a CertificateException cause,
     * and other IOExceptions. Final: 401/404, certificate errors, SaveFileException,
     * UnknownHostException and any other exception; these discard the destination and are rethrown
     * at once. A cancellation returns quietly.
     */
    private fun downloadFileWithRetry() {
        var tries = 0
        var fileDownloaded = false
        var lastException: Throwable? = null

        do {
            try {
                // Retry number n waits retryDelays[n - 1]; for example tries = 2 waits 6 seconds.
                // A wait cut short by disposal returns here, leaving runDownloads to discard and
                // report the cancel.
                if (tries > 0) {
                    val delay = retryDelays[tries - 1]
                    Logger.getDefaultLogger()
                        .warn(TAG, "Delay retry by $delay second(s) for photo $currentItem")
                    if (waitBeforeRetry(delay)) {
                        return
                    }
                }
                try {
                    downloadFile()
                    fileDownloaded = true
                    // continue jumps to the loop condition, which sees fileDownloaded and exits
                    // without incrementing tries.
                    continue
                } catch (e: RuntimeException) {
                    val cause = e.cause ?: throw e
                    Logger.getDefaultLogger().verbose(TAG, "downloadFileWithRetry() unwrapping exception $e to ${e.cause}")
                    throw cause
                }
            } catch (e: HttpException) {
                when (e.code()) {
                    401, 404 -> {
                        Logger.getDefaultLogger().warn(TAG, "HttpException " +
                            "(${e.code()}) caught for photo $currentItem", e
                        )
                        setRetrying(retrying = false)
                        destContext.discard(e)
                        onFileSkipped(e)
                        throw e
                    }
                    else -> {
                        lastException = e
                        Logger.getDefaultLogger().warn(TAG, "HttpException (${e.code()}) caught for " +
                                "file $currentItem", lastException)
                    }
                }
            } catch (e : SSLPeerUnverifiedException) {
                Logger.getDefaultLogger().warn(TAG, "SSL pinning error on file: $currentItem", e)
                setRetrying(retrying = false)
                destContext.discard(e)
                throw e
            } catch (e : SSLHandshakeException) {
                if (e.cause is CertificateException) {
                    Logger.getDefaultLogger().warn(TAG, "SSL error on file: $currentItem", e)
                    setRetrying(retrying = false)
                    destContext.discard(e)
                    throw e
                }
                lastException = e
                Logger.getDefaultLogger()
                    .warn(TAG, "SSLHandshakeException on file: $currentItem", lastException)
            } catch (e: DownloadCancelledException) {
                Logger.getDefaultLogger().verbose(TAG, "Download cancelled for file $currentItem")
                destContext.discard(e)
                return
            } catch (e: SaveFileException) {
                Logger.getDefaultLogger().warn(TAG, "Error saving local file: $currentItem", e)
                setRetrying(retrying = false)
                destContext.discard(e)
                onFileSkipped(e)
                throw e
            } catch (e: SocketTimeoutException) {
                lastException = e
                Logger.getDefaultLogger().warn(TAG, "SocketTimeoutException caught for " +
                        "file $currentItem", lastException)
            } catch (e: UnknownHostException) {
                Logger.getDefaultLogger()
                    .warn(
                        TAG,
                        "UnknownHostException caught for file $currentItem",
                        e
                    )
                setRetrying(retrying = false)
                destContext.discard(e)
                onFileSkipped(e)
                throw e
            } catch (e: IOException) {
                lastException = e
                Logger.getDefaultLogger().warn(TAG, "IOException caught for " +
                        "file $currentItem", lastException)
            } catch (e: Exception) {
                Logger.getDefaultLogger()
                    .warn(TAG, "Exception caught for file $currentItem; ${e.message}", e)
                setRetrying(retrying = false)
                destContext.discard(e)
                onFileSkipped(e)
                throw e
            }
            tries++
        } while (!fileDownloaded && tries <= retryCount)

        // Reached only after all retries failed; the last retryable failure is rethrown, so one
        // file that keeps failing stops the whole batch.
        if (!fileDownloaded && lastException != null) {
            setRetrying(retrying = true)
            destContext.discard(lastException)
            onFileSkipped(lastException)
            throw lastException
        }
    }

    /**
     * Fetches metadata for currentItem and prepares the destination from the backend file name,
     * adding the MIME type for Uri destinations. It then streams the content. The destination is
     * committed and media-scanned only when streaming succeeds; any exception from streaming
     * discards it and is rethrown.
     */
    @Throws(IOException::class)
    private fun downloadFile() {
        Logger.getDefaultLogger().verbose(TAG, "Start downloading file $currentItem")
        onDownloadStart()
        emitStarted()
        emitProgress(0F)

        // Having no connection is reported as UnknownHostException, which downloadFileWithRetry
        // treats as final for this file.
        if (!NetworkStateMonitor.currentState.isConnected) {
            throw UnknownHostException("No internet connection")
        }
        // blockingGet waits for the response on the calling thread, so the whole batch runs
        // synchronously inside subscribe.
        val content = evsatroService.getPhotoContent(
            PhotoManager.token,
            PhotoManager.getUserOrFamilyId(verbose),
            currentItem.backendId!!
        ).blockingGet()
        Logger.getDefaultLogger().verbose(TAG, content.toString())
        var contentExceptionThrown: Exception? = null

        when (destContext) {
            is DestFileContext -> destContext.setFileName(content.fileName)
            is DestUriContext -> destContext.createDocFile(
                content.fileName,
                content.mimeType
            )
        }
        val link = content.links?.data?.href
        if (link.isNullOrBlank()) {
            throw Exception("No content link provided by backend")
        }
        // Returning here happens before the try/finally, so nothing is committed; runDownloads
        // then sees the disposal and discards.
        if (isDisposed() || isCancelled()) return
        try {
            readAndSaveContentWithRetry(link)
        } catch (e: Exception) {
            contentExceptionThrown = e
            throw e
        } finally {
            // On success the order is closeStream, then commit, then scanMedia.
            if (contentExceptionThrown == null) {
                destContext.closeStream()
                destContext.commit()
                destContext.scanMedia()
            } else {
                destContext.discard(contentExceptionThrown)
            }
        }
    }

    /**
     * Streams the content link into the destination, resuming after a failure with an HTTP Range
     * request that starts from the bytes already counted by progressObserver. Its own retry loop
     * uses the same delays and is nested inside downloadFileWithRetry, so one outer attempt can
     * make up to six stream attempts. Unlike the outer loop, it retries UnknownHostException, and
     * a cancel during a wait becomes DownloadCancelledException.
     */
    private fun readAndSaveContentWithRetry(link: String) {

        var tries = 0
        var initialized = false
        lateinit var progressObserver: ProgressObserver
        var lastException: Throwable? = null

        do {
            try {
                if (tries > 0) {
                    val delay = retryDelays[tries - 1]
                    Logger.getDefaultLogger()
                        .warn(TAG, "Delay retry by $delay second(s) for reading response stream")
                    if (waitBeforeRetry(delay)) throw DownloadCancelledException()
                }

                // Example: after 1,048,576 bytes were copied and the connection dropped, the next
                // request sends Range bytes=1048576-; the first attempt always asks from 0.
                val from = if (initialized) {
                    progressObserver.bytesDownloaded
                } else {
                    0L
                }
                Logger.getDefaultLogger().verbose(TAG, "Bytes downloaded so far: $from")
                val range = "bytes=$from-"
                val responseSingle = evsatroServiceWithoutLogger.downloadRange(range, link)
                val response = try {
                    responseSingle.blockingGet()
                } catch (e: RuntimeException) {
                    val cause = e.cause ?: throw e
                    Logger.getDefaultLogger().verbose(TAG, "readAndSaveContentWithRetry() unwrapping exception $e to ${e.cause}")
                    throw cause
                }
                val body = response.body()!!
                // Resolves to: create a new observer on the first response, or whenever the server
                // did not answer 206 Partial Content. A 206 keeps the existing count so progress
                // continues, while any other code restarts counting at zero with the new body
                // length.
                if (!initialized || !(initialized && response.code() == 206)) {  // Initialization doesn't happen for retried download
                    Logger.getDefaultLogger()
                        .verbose(TAG, "Initializing progress observer; content length: ${body.contentLength()}")
                    progressObserver = ProgressObserver(body.contentLength())
                    initialized = true
                }
                // A resumed request answered with any code other than 206 is not a continuation of
                // the bytes already written, so the current destination stream is closed before
                // openStream is used for the copy.
                if (from > 0 && response.code() != 206) {
                    Logger.getDefaultLogger()
                        .verbose(
                            TAG,
                            "We've expected code 206, but received ${response.code()}. Closing output file stream."
                        )
                    destContext.closeStream()
                }
                // A cancel here throws before any bytes are copied and before the final status is
                // emitted.
                if (isDisposed() || isCancelled()) throw DownloadCancelledException()
                // body.use closes the response after copying, whether or not it succeeds. On
                // success, progress 1 is emitted, then the final status with this item's target
                // added.
                body.use { copyStream(it, destContext.openStream(), progressObserver) }
                emitProgress(1F)
                onDownloadComplete()
                emitFinalStatus()
                return
            } catch (e: HttpException) {
                when (e.code()) {
                    401, 404 -> {
                        Logger.getDefaultLogger().warn(TAG, "Stream reader caught HttpException " +
                            "${e.code()}; need to skip the file"
                        )
                        throw e
                    }
                    else -> {
                        lastException = e
                        Logger.getDefaultLogger().warn(TAG, "Stream reader caught HttpException " +
                            "(${e.code()}) : ${e.message}", lastException
                        )
                    }
                }
            } catch (e : SSLPeerUnverifiedException) {
                Logger.getDefaultLogger().warn(TAG, "SSL pinning error on file: $currentItem", e)
                throw e
            } catch (e : SSLHandshakeException) {
                if (e.cause is CertificateException) {
                    Logger.getDefaultLogger().warn(TAG, "SSL pinning error on file: $currentItem", e)
                    throw e
                }
                lastException = e
                Logger.getDefaultLogger()
                    .warn(TAG, "SSLHandshakeException on file: $currentItem", lastException)
            } catch (e: UnknownHostException) {
                Logger.getDefaultLogger().warn(
                    TAG,
                    "Stream reader caught UnknownHostException; probably internet connection lost; " +
                            "retry in hope connection will be restored soon: ${e.message}"
                )
                lastException = e
            } catch (e: SocketTimeoutException) {
                lastException = e
                Logger.getDefaultLogger().warn(TAG, "SocketTimeoutException caught for " +
                        "file $currentItem", lastException)
            } catch (e: IOException) {
                lastException = e
                Logger.getDefaultLogger().warn(
                    TAG,
                    "Stream reader caught exception; retry count $tries",
                    lastException
                )
            }
            tries++
        } while (tries <= retryCount)

        // Every catch that does not rethrow sets lastException, so it is non-null once the loop
        // runs out.
        throw lastException!!
    }

    /**
     * Copies until read returns -1, checking disposal before and after each write so a cancel
     * stops between chunks. Only the input stream is closed here; the output is left for
     * closeStream in downloadFile.
     */
    @Throws(DownloadCancelledException::class, IOException::class)
    private fun copyStream(body: ResponseBody, out: FileOutputStream, progressObserver: ProgressObserver) {
        body.byteStream().use { it ->
            while (true) {
                val readSize = it.read(buffer)
                if (readSize == -1) break
                if (isDisposed() || isCancelled()) throw DownloadCancelledException()
                out.write(buffer, 0, readSize)
                if (isDisposed() || isCancelled()) throw DownloadCancelledException()
                progressObserver.onBytesRead(readSize)
            }
            out.flush()
        }
    }


    private fun onProgressUpdated(downloadProgress: Float) {
        if (isDisposed()) return
    }

    private fun onDownloadStart() {
        if (isDisposed()) return
    }

    private fun onDownloadComplete() {
        if (isDisposed()) return
    }

    private fun onFileFinished() {
    }

    private fun onFileSkipped(e: Throwable) {
    }

    private fun setRetrying(retrying: Boolean) {
        if (isDisposed()) return
    }

    private fun onCancelled() {
    }

    private fun emitComplete() {
        emitter.onComplete()
    }

    private fun emitError(throwable: Throwable) {
        emitter.onError(throwable)
    }

    private fun emitStarted() {
        if (!isDisposed() && !isCancelled()) {
            val newStatus = currentStatus.copy(currentPhotoProgress = 0F)
            emitStatus(newStatus)
        }
    }

    private fun emitProgress(progress: Float) {
        if (!isDisposed() && !isCancelled()) {
            val newStatus = currentStatus.copy(currentPhotoProgress = progress)
            emitStatus(newStatus)
        }
    }

    /**
     * Appends the just-saved destination to the targets in currentStatus, so the list grows by one
     * per successful file. The casts rely on subscribe having seeded the matching target type, and
     * getDocFile is expected to be set by createDocFile in downloadFile.
     */
    private fun emitFinalStatus() {
        if (!isDisposed() && !isCancelled()) {
            val targets = when (destContext) {
                is DestFileContext -> {
                    val fileTargets = currentStatus.downloadedTargets as FileTargets
                    val filePathList = fileTargets.targets + destContext.destFilePath
                    FileTargets(filePathList)
                }
                is DestUriContext -> {
                    val uriTargets = currentStatus.downloadedTargets as UriStatus
                    val uriList = uriTargets.targets + destContext.getDocFile()!!.uri
                    UriStatus(uriList)
                }
            }
            val newStatus = currentStatus.copy(downloadedTargets = targets)
            emitStatus(newStatus)
        }
    }

    /**
     * currentStatus is updated before onNext, so later copies build on this status even if a
     * subscriber reacts by disposing.
     */
    private fun emitStatus(newStatus: DownloadStatus) {
        Logger.getDefaultLogger().debug(TAG, "Emitting download status: $newStatus")
        currentStatus = newStatus
        emitter.onNext(newStatus)
    }

    /**
     * Counts bytes written for one response and emits progress only when the count crosses another
     * multiple of onePercentBytes (512,000 bytes), not on every chunk.
     */
    private inner class ProgressObserver(
        private val totalBytes: Long
    ) {
        private val onePercentBytes = 500L * 1024L

        /**
         * Read by readAndSaveContentWithRetry as the start of the next Range request; the private
         * setter leaves onBytesRead as the only writer.
         */
        var bytesDownloaded = 0L
            private set
        private var lastReportedTarget = 0L

        @Throws(DownloadCancelledException::class)
        fun onBytesRead(read: Int) {
            bytesDownloaded += read
            // Example: with totalBytes 2,000,000 and 1,100,000 bytes read, target is 2. If 1 was
            // last reported, progress 0.55 is emitted and lastReportedTarget becomes 2.
            val target = bytesDownloaded / onePercentBytes
            if (target > lastReportedTarget) {
                val progress = bytesDownloaded.toFloat() / totalBytes
                Logger.getDefaultLogger().verbose(TAG, "Progress $progress")

                onProgressUpdated(progress)
                emitProgress(progress)

                lastReportedTarget = target
            }
            if (isDisposed() || isCancelled()) throw DownloadCancelledException()
        }
    }

    private fun isDisposed() = emitter.isDisposed
    /**
     * Returns false as written, so every cancel check in this class fires only on disposal of the
     * emitter.
     */
    private fun isCancelled() = false

    /**
     * Sleeps in 10 ms steps so disposal is noticed within about 10 ms. The range 0..delay*100 is
     * inclusive, so a 3 second delay is 301 steps. Returns true when the wait was cut short.
     */
    private fun waitBeforeRetry(delay: Long): Boolean {
        for (i in 0..delay * 100) {
            Thread.sleep(10)
            if (isCancelled() || isDisposed()) {
                Logger.getDefaultLogger().verbose(TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

    /**
     * Decides which Android permissions a file-path destination needs. On a failed check it emits
     * the error itself and returns false, so subscribe only has to stop.
     */
    private fun checkPermissions(): Boolean {
        // No special checks for document file manipulation
        if (destContext !is DestFileContext) return true

        Logger.getDefaultLogger().verbose(TAG, "Checking access to ${destContext.destPath}")
        val neededPermissions: List<String> = when {
            // App storage: don't ask for special permissions
            appDirs.any { destContext.destPath.contains(it) } -> {
                Logger.getDefaultLogger()
                    .verbose(
                        TAG,
                        "App tries to write to app-specific directory, no permissions required"
                    )
                emptyList()
            }
            // Android R
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                if (Environment.isExternalStorageManager()) {
                    emptyList()
                } else {
                    if (!Environment.isExternalStorageManager(File(destContext.destPath))) {
                        throw IllegalStateException("Direct file path is not allowed when scoped storage is enforced")
                    }
                    emptyList()
                }
            }
            // Android Q
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                if (Environment.isExternalStorageLegacy()) {
                    Logger.getDefaultLogger()
                        .verbose(TAG, "App is opted-out from scoped storage")
                    listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    if (!Environment.isExternalStorageLegacy(File(destContext.destPath))) {
                        emitError(IllegalStateException("Direct file path is not allowed when scoped storage is enforced"))
                        return false
                    }
                    Logger.getDefaultLogger()
                        .verbose(TAG, "App is opted-out from scoped storage")
                    listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            // pre Android Q
            else -> {
                Logger.getDefaultLogger()
                    .verbose(
                        TAG,
                        "App is running on pre- scope-storage device and tries to write outside of app-specific dir"
                    )
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        // On failure the emitted PermissionsNotGrantedException carries the full neededPermissions
        // list.
        val success = hasAllPermissions(PhotoManager.context, neededPermissions)
        if (!success) {
            Logger.getDefaultLogger().error(TAG, "One or more permissions denied: $neededPermissions")
            emitError(PermissionsNotGrantedException(neededPermissions))
        }
        return success
    }

    companion object

}
