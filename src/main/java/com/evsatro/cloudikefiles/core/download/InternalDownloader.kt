/*
 * Drains a queue of pending file downloads stored in Realm on the thread that calls run(), writing
 * each file either to a plain file path or into a document tree. processQueue picks the oldest
 * pending model, chooses a DownloadDestination and checks storage permissions. It then either
 * copies an existing offline copy or fetches the file record and streams the content, with retries
 * and HTTP range resumption. The current model, the destination and the Realm instance are fields
 * reset for each item, so every helper expects processQueue to have set them first. Status changes
 * go to Realm through the mark* methods and events go to statusSubject through the emit* methods.
 */
package com.evsatro.cloudikefiles.core.download

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikefiles.cache.NetworkLogger
import com.evsatro.cloudikefiles.cache.NetworkStateReceiver
import com.evsatro.cloudikefiles.cache.hasPermissions
import com.evsatro.cloudikefiles.cache.isNullMismatch
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.download.event.DownloaderEvent
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.exception.NetworkConnectionError
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.cloudikefiles.rest.RestApi
import com.evsatro.cloudikefiles.rest.dto.FileGetResponse
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.logging.Logger
import io.reactivex.subjects.Subject
import io.realm.Realm
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Each run() call processes the queue once. run() opens the Realm that the fields and helpers use
 * and closes it on exit, so the Realm-backed members only work during run().
 */
class InternalDownloader(
    private val statusSubject: Subject<DownloaderEvent>
) : Runnable {
    /**
     * Set by the owner. isStopped() treats an interrupt of this thread as a stop request; while it
     * is null, only stopRequested counts.
     */
    var thread: Thread? = null

    //~ Logging
    private val httpClient by lazy(LazyThreadSafetyMode.NONE) {
        // Built on first use with BASIC logging (request line and status only).
        // LazyThreadSafetyMode.NONE leaves concurrent first access unguarded, so it relies on
        // being touched only from the run() thread.
        FileManager.instance
            .createOkHttpClientBuilder()
            .addInterceptor(
                HttpLoggingInterceptor { Logger.getDefaultLogger().verbose("FsDnLdrInt", it) }
                    .setLevel(HttpLoggingInterceptor.Level.BASIC)
            )
            .build()
    }

    /**
     * Despite its name, this client logs headers too (HEADERS level). It never logs bodies, so
     * downloadContent uses it for the byte stream.
     */
    private val httpClientWithoutLogger by lazy(LazyThreadSafetyMode.NONE) {
        FileManager.instance
            .createOkHttpClientBuilder()
            .addInterceptor(
                HttpLoggingInterceptor { Logger.getDefaultLogger().verbose("FsDnLdrInt", it) }
                    .setLevel(HttpLoggingInterceptor.Level.HEADERS)
            )
            .build()
    }

    /**
     * Used for getFile in downloadFile and runs on the BASIC-logging client. Content requests use
     * a separate service built in downloadContent.
     */
    private val evsatroService by lazy(LazyThreadSafetyMode.NONE) {
        FileManager.instance
            .createRetrofitBuilder()
            .client(httpClient)
            .build()
            .create(RestApi::class.java)
    }

    //~ Queue and files

    private lateinit var realm: Realm
    /**
     * Replaced for each queue item before any helper runs. Helpers downcast it to FileDestination
     * or DocumentDestination to create the target.
     */
    private lateinit var destContext: DownloadDestination
    /**
     * A live Realm object that can be deleted between refreshes, which is why the mark* and emit*
     * helpers check isValid before touching it.
     */
    private lateinit var currentFileDownload: FileDownloadModel

    /**
     * The Realm is taken on this worker thread and closed in finally even if processQueue throws.
     * Realm instances are thread-confined, so none of the Realm-backed helpers can be used from
     * another thread.
     */
    override fun run() {
        realm = FileManager.instance.realm
        try {
            processQueue()
        } finally {
            realm.close()
        }
    }

    /**
     * Returns true if at least one item got through its loop body without an exception, cancelled
     * items included; run() ignores the result. Some errors end the whole queue: 401, certificate
     * pinning, IllegalStateException, missing permissions and unknown host. All others are
     * reported and the loop moves on to the next pending item.
     */
    private fun processQueue(): Boolean {
        Logger.getDefaultLogger().info("FsDnLdrInt", "File Downloader started")
        // Runs first so that items an earlier run left in ERROR or DOWNLOADING are PENDING again
        // and get picked up below.
        resetStuckDownloads()

        NetworkLogger.logActiveNetwork()

        // Only the last error stored here decides whether onFinished or onFailure runs in the
        // finally block.
        var successful = false
        var endError: Throwable? = null
        try {
            while (true) {
                // The loop ends when no uncancelled PENDING model remains. An item stops matching
                // once its status becomes DOWNLOADING, DONE or ERROR, or once it is cancelled or
                // deleted.
                val currentFileDownload: FileDownloadModel = findPendingDownload() ?: break
                try {
                    this.currentFileDownload = currentFileDownload
                    // Exactly one of localPath and localDirectory must be set. Otherwise the
                    // IllegalStateException is caught below and ends the whole queue, not just
                    // this item.
                    if (!isNullMismatch(currentFileDownload.localPath, currentFileDownload.localDirectory)) {
                        throw IllegalStateException("Either destPath or destDirUri must be not null, but not both of them. $currentFileDownload")
                    }
                    // A localPath selects a plain file target. A localDirectory is parsed as a Uri
                    // for a document target. Both get the model's isNeedScan flag.
                    destContext = when {
                        currentFileDownload.localPath != null ->
                            FileDestination(currentFileDownload.localPath!!, currentFileDownload.isNeedScan)
                        currentFileDownload.localDirectory != null ->
                            DocumentDestination(Uri.parse(currentFileDownload.localDirectory), currentFileDownload.isNeedScan)
                        else -> throw IllegalStateException() // shouldn't happen
                    }
                    // Can throw PermissionsNotGrantedException or IllegalStateException, and both
                    // stop the queue instead of skipping the item.
                    checkStoragePermissions()

                    // After a stop, each remaining item is marked cancelled and skipped. Cancelled
                    // items are excluded by findPendingDownload, so the loop drains the queue
                    // without downloading anything.
                    if (isStopped()) {
                        markCancelled()
                        continue
                    }

                    // check if we have local offline file, i.e. one which has been downloaded to local
                    // device already
                    val offlineFile = findOfflineFile(currentFileDownload)
                    // An offline copy takes priority and needs no network request.
                    if (offlineFile == null) {
                        downloadWithRetry()
                    } else {
                        copyOfflineFile(offlineFile)
                    }
                    // When a stop or cancel arrives mid-transfer, the helpers return early without
                    // an exception. This block then tells the destination to discard its work and
                    // sends a cancelled event.
                    if (isStopped() || isDownloadCancelled()) {
                        destContext.onError(DownloadCancelledException())
                        emitCancelled()
                    }
                    // Reached by completed and cancelled items alike.
                    successful = true
                } catch (e: HttpException) {
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "HttpException caught ${e.code()}", e)
                    endError = e
                    // A 401 rejects the token for every file, so the queue stops. Any other HTTP
                    // code skips only this item.
                    if (e.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        emitError(UnauthorizedException(e))
                        break
                    } else {
                        emitError(e)
                    }
                } catch (e: SSLPeerUnverifiedException) {
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "SSL pinning error on file: $currentFileDownload", e)
                    endError = SSLPinningException(e)
                    emitError(endError)
                    break
                } catch (e: SSLHandshakeException) {
                    // A CertificateException cause is treated as a pinning failure and stops the
                    // queue. Any other handshake failure skips only this item.
                    if (e.cause is CertificateException) {
                        Logger.getDefaultLogger().warn("FsDnLdrInt", "SSL pinning error on file: $currentFileDownload", e)
                        endError = SSLPinningException(e)
                        emitError(endError)
                        break
                    }
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "SSL handshake failed on file $currentFileDownload", e)
                    endError = e
                    emitError(endError)
                } catch (e: IllegalStateException) {
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "Exception caught", e)
                    endError = e
                    emitError(endError)
                    break
                } catch (e: PermissionsNotGrantedException) {
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "Exception caught", e)
                    endError = e
                    emitError(endError)
                    break
                } catch (e: FileNotFoundException) { // exc-specific handlers should go over the base class exception handler
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "FileNotFound caught; Deleting file $currentFileDownload", e)
                    // emitError runs before the deletion because it returns early once the model
                    // is no longer valid. Deleting the model means it never comes back as pending.
                    // endError stays untouched, so this case alone still ends with onFinished.
                    emitError(e)
                    // don't store error, as we are deleting file and won't try to redownload it
                    realm.executeTransaction { this.currentFileDownload.deleteFromRealm() }
                } catch (e: NotEnoughSpaceException) {
                    Logger.getDefaultLogger().warn(
                        "FsDnLdrInt",
                        "NotEnoughSpaceException caught; Skipping file $currentFileDownload",
                        e
                    )
                    endError = e
                    emitError(endError)
                } catch (e: UnknownHostException) { // could be thrown from downloadContent() after its retries
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "UnknownHostException; propagating as NetworkConnectionError", e)
                    // Reached from downloadFile's no-connection check and from an exhausted retry
                    // loop in downloadContent. In both cases downloadWithRetry has already called
                    // markError and notified the destination.
                    endError = NetworkConnectionError(e)
                    emitError(endError)
                    break // no need to continue with retries as the problem is on the network side
                } catch (e: SocketTimeoutException) { // provided for clarity
                    Logger.getDefaultLogger().warn(
                        "FsDnLdrInt",
                        "SocketTimeoutException; propagating as NetworkConnectionError",
                        e)
                    // Unlike UnknownHostException, a timeout only skips this item and the loop
                    // continues.
                    endError = NetworkConnectionError(e)
                    emitError(endError)
                } catch (e: Exception) { // catch-all
                    // The item is skipped. Its status is ERROR only if downloadWithRetry marked it
                    // before rethrowing; errors thrown by copyOfflineFile leave it as DOWNLOADING.
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "Exception caught", e)
                    endError = e
                    emitError(endError)
                }
            }
            return successful
        } finally {
            // Runs on every exit: normal end, break, or a Throwable that none of the catch blocks
            // above handles.
            if (endError == null) onFinished()
            else onFailure(endError)

            Logger.getDefaultLogger().verbose("FsDnLdrInt",
                if (!isStopped()) "All files processed" else "Download cancelled/interrupted"
            )
            Logger.getDefaultLogger().info("FsDnLdrInt", "Downloader finished")
        }
    }

    /**
     * Seconds to wait before retries 1 to 4. The list size, 4, is also the retry cap: up to 5
     * attempts and at most 1 + 4 + 7 + 10 = 22 s of waiting per retry loop.
     */
    private val MAX_RETRY_DELAYS: List<Long> = listOf(1L, 4L, 7L, 10L)
    private val MAX_DOWNLOAD_RETRIES = MAX_RETRY_DELAYS.size

    /**
     * Runs downloadFile with retries. Errors that waiting cannot change are marked ERROR (unless
     * already DONE or FINALIZED), handed to the destination and rethrown at once: 401/404,
     * pinning, FileNotFound, NotEnoughSpace, UnknownHost and any non-IO exception. Timeouts, other
     * IOExceptions, other HTTP codes and plain handshake failures are stored and retried. When
     * retries run out, the last stored one is written as ERROR over any status and rethrown.
     */
    private fun downloadWithRetry() {
        var success = false
        var exception: Throwable? = null // last exception caught

        var i = 0 // retry count
        do {
            try {
                if (i > 0) {
                    // Retry i waits MAX_RETRY_DELAYS[i - 1]. For example, the third attempt (i =
                    // 2) waits 4 s.
                    val delay = MAX_RETRY_DELAYS[i - 1]
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "Delay retry by $delay second(s) for file $currentFileDownload")
                    val delayCancelled = sleepWithCancelCheck(delay)
                    // Returns without an exception, so processQueue notices the cancel itself and
                    // emits the cancelled event.
                    if (delayCancelled) return // we've caught cancellation request; exit completely
                }
                try {
                    downloadFile()
                    success = true
                    break // successful finish, stop retries
                } catch (e: RuntimeException) { // unwrap original exceptions from RuntimeException generated in reactive mode
                    if (e.cause != null) {
                        Logger.getDefaultLogger().verbose("FsDnLdrInt", "downloadFileWithRetry() unwrapping exception $e to ${e.cause}")
                        throw e.cause!!
                    } else throw e
                }
            } catch (e: HttpException) {
                // 401 and 404 are final for this run. Later runs retry the item only because
                // resetStuckDownloads returns ERROR items to PENDING.
                if (listOf(
                        HttpURLConnection.HTTP_UNAUTHORIZED,
                        HttpURLConnection.HTTP_NOT_FOUND
                    ).contains(e.code())) {
                    Logger.getDefaultLogger().warn(
                        "FsDnLdrInt",
                        "HttpException (${e.code()}) caught for file ${currentFileDownload.sourcePath}",
                        e
                    )
                    /* although 404 could be corrected later (file someday could become available),
                       we will not retry downloading within this downloader instance */
                    markError(false)
                    destContext.onError(e)
                    throw e
                } else {
                    exception = e
                    Logger.getDefaultLogger().warn(
                        "FsDnLdrInt",
                        "HttpException (${e.code()}) caught for file ${currentFileDownload.sourcePath}",
                        e
                    )
                }
            } catch (e: SSLPeerUnverifiedException) {
                Logger.getDefaultLogger().warn("FsDnLdrInt", "SSL error on file: $currentFileDownload", e)
                markError(false)
                destContext.onError(e)
                throw e
            } catch (e: SSLHandshakeException) {
                if (e.cause is CertificateException) {
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "SSL error on file: $currentFileDownload", e)
                    markError(false)
                    destContext.onError(e)
                    throw e
                }
                exception = e
                Logger.getDefaultLogger().warn("FsDnLdrInt", "SSLHandshakeException on file: $currentFileDownload", e)
            } catch (e: DownloadCancelledException) {  // shortcut for cancelled downloads
                Logger.getDefaultLogger().verbose("FsDnLdrInt", "Download cancelled for file $currentFileDownload")
                destContext.onError(e)
                return // exit completely
            } catch (e: FileNotFoundException) {
                Logger.getDefaultLogger().warn(
                    "FsDnLdrInt",
                    "Error saving local file: $currentFileDownload",
                    e
                )
                markError(false)
                destContext.onError(e)
                throw e
            } catch (e: NotEnoughSpaceException) {
                Logger.getDefaultLogger().warn(
                    "FsDnLdrInt",
                    "Error saving local file: $currentFileDownload",
                    e
                )
                markError(false)
                destContext.onError(e)
                throw e
            } catch (e: SocketTimeoutException) { // provided for clarity
                exception = e
                Logger.getDefaultLogger().warn(
                    "FsDnLdrInt",
                    "SocketTimeoutException caught for file $currentFileDownload",
                    e)
            } catch (e: UnknownHostException) { // could be thrown from downloadFile() or downloadContent()
                Logger.getDefaultLogger().warn(
                    "FsDnLdrInt",
                    "UnknownHostException caught for file $currentFileDownload",
                    e
                )
                markError(false)
                destContext.onError(e)
                throw e
            } catch (e: IOException) {
                exception = e
                Logger.getDefaultLogger().warn("FsDnLdrInt", "IOException caught for file $currentFileDownload", e)
                NetworkLogger.logActiveNetwork()
            } catch (e: Exception) { // catch-all
                Logger.getDefaultLogger().warn(
                    "FsDnLdrInt",
                    "Exception caught for file ${currentFileDownload}; ${e.message}",
                    e)
                markError(false)
                destContext.onError(e)
                throw e
            }
        } while (!success && ++i <= MAX_DOWNLOAD_RETRIES) // keep always this check at the end!!!
        // exception is only non-null here when the retries ran out. ifLaxState = true overwrites
        // even DONE or FINALIZED, for example when downloadContent marked DONE but a later step
        // kept failing.
        if (!success && exception != null) {
            markError(true)
            destContext.onError(exception)
        }
        if (!success && exception != null) throw exception
    }

    /**
     * One attempt, in this order: mark DOWNLOADING, check connectivity, fetch the file record via
     * getFile, create the target, check free space, stream the content, commit, then refresh the
     * remote directory listing. Each outer retry calls it again, so createTempFile or
     * createDocFile also runs again.
     */
    private fun downloadFile() {
        Logger.getDefaultLogger().verbose("FsDnLdrInt", "Start downloading file $currentFileDownload")
        markDownloadingInRealm()
        emitProgress(0.0f)

        // should check here, as even if device has connection prior to download,
        // it does not mean that it will stay online till the end of download
        if (!NetworkStateReceiver.getNetworkState(FileManager.appContext).isConnected) {
            // Thrown as UnknownHostException so it takes the no-retry path in downloadWithRetry
            // and then stops the queue in processQueue.
            throw UnknownHostException("No internet connection")
        }
        // The response supplies size for the space check and downloadUrl for the content request.
        val getFileResp = evsatroService
            .getFile(FileManager.instance.token, currentFileDownload.sourcePath, false)
            .blockingGet()

        Logger.getDefaultLogger().verbose("FsDnLdrInt", getFileResp.toString())

        // A document target needs a MIME type. If there is none, the IllegalStateException passes
        // through downloadWithRetry's catch-all and then stops the whole queue in processQueue.
        when (destContext) {
            is FileDestination -> (destContext as FileDestination).createTempFile()
            is DocumentDestination -> {
                // false lets resolveMimeType fall back to a server metadata call when Realm and
                // the extension give nothing.
                val mimeType = resolveMimeType(false)
                    ?: throw IllegalStateException("Can't get mime-type from $currentFileDownload")
                // The display name is the last segment of the remote path, e.g. "/docs/report.pdf"
                // gives "report.pdf".
                val displayName = File(currentFileDownload.sourcePath).name
                (destContext as DocumentDestination).createDocFile(displayName, mimeType)
            }
        }
        // The check uses the size reported by getFile, not a length taken from the content
        // response.
        destContext.checkFreeSpace(getFileResp.size)
        // Returning here skips the transfer without an error, and processQueue picks up the cancel
        // afterwards.
        if (isStopped() || isDownloadCancelled()) return

        // error records whether downloadContent threw. The finally block then picks closeStream on
        // success or onError on failure, and the exception still propagates.
        var error: Exception? = null
        try {
            downloadContent(getFileResp)
        } catch (e: Exception) {
            error = e
            throw e
        } finally {
            // close stream only in case of success or grave error; in case of download resumption
            // stream should be kept open
            if (error == null) destContext.closeStream()
            else destContext.onError(error)
        }

        // downloadContent has already committed and marked DONE on its success path, so this
        // second commit follows the first.
        destContext.commit()
        destContext.onComplete()

        // Refreshes the remote directory listing after each finished item. If this throws,
        // downloadWithRetry's catch-all calls markError(false), which leaves the DONE status in
        // place.
        FileManager.browser.fetchDirectory(currentFileDownload.remoteDir)
    }

    /**
     * Streams the body into the destination stream. Each retry resumes from the bytes already
     * counted by sending "bytes=N-", on the same 5-attempt, 22-second schedule as
     * downloadWithRetry. Every outer attempt can therefore run up to 5 inner ones. On success it
     * closes and commits the stream, marks DONE and emits done; terminal errors are rethrown at
     * once.
     */
    private fun downloadContent(responseDto: FileGetResponse) {
        // separate service for the file content; its client logs headers only
        val downOnlyService = FileManager.instance
            .createRetrofitBuilder()
            .client(httpClientWithoutLogger)
            .build()
            .create(RestApi::class.java)

        // Set on every path that loops again, so after the loop it always holds the last retriable
        // failure.
        var exception: Throwable? = null

        var i = 0
        // progressObserver only exists after the first response, so this flag guards reads of the
        // lateinit. On the first attempt, downloadedBytes is 0.
        var progressObserverInitialized = false
        lateinit var progressObserver: ProgressObserver
        do {
            try {
                if (i > 0) {
                    val delay = MAX_RETRY_DELAYS[i - 1]
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "Delay retry by $delay second(s) for reading response stream")
                    val delayCancelled = sleepWithCancelCheck(delay)
                    if (delayCancelled) throw DownloadCancelledException()
                }
                // For example, if 1,048,576 bytes were counted before a drop, the retry asks for
                // "bytes=1048576-".
                val downloadedBytes = if (progressObserverInitialized) progressObserver.downloadedBytes() else 0L
                Logger.getDefaultLogger().verbose("FsDnLdrInt", "Bytes downloaded so far: $downloadedBytes")

                // get request observable separately
                val getRequest = downOnlyService
                    .downloadFileRange("bytes=$downloadedBytes-", responseDto.downloadUrl)
                // run request and get response
                val response = try {
                    getRequest.blockingGet()
                } catch (e: RuntimeException) {
                    throw e.let {
                        if (e.cause != null) {
                            Logger.getDefaultLogger().verbose("FsDnLdrInt", "readAndSaveContentWithRetry() unwrapping exception $e to ${e.cause}")
                            e.cause!!
                        } else e
                    }
                }
                val body = response.body()!!

                // A new observer (count reset to 0) is made on the first response and whenever the
                // server does not answer 206, since the body is then the whole file again. After a
                // 206, the old observer keeps counting from the resume point toward the full size
                // seen in the first response.
                if (!progressObserverInitialized || response.code() != HttpURLConnection.HTTP_PARTIAL) {
                    Logger.getDefaultLogger().verbose("FsDnLdrInt", "Initializing progress observer; content length: ${body.contentLength()}")
                    progressObserver = ProgressObserver(fullFileSize = body.contentLength())
                    progressObserverInitialized = true
                }
                // If bytes were already written and the reply is a full body rather than 206, the
                // current output stream is closed before that body is written.
                if (downloadedBytes > 0L && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                    Logger.getDefaultLogger().verbose("FsDnLdrInt", "We've expected code ${HttpURLConnection.HTTP_PARTIAL}, but received ${response.code()}. Closing output file stream.")
                    destContext.closeStream()
                }

                // synch w/ cancel request
                if (isStopped() || isDownloadCancelled()) throw DownloadCancelledException()
                // Closing the body releases the connection even when copyBody throws on cancel.
                body.use { // will be closed automatically after use() block finishes
                    body.copyBody(destContext.openStream(), progressObserver)
                }

                // A cancel seen inside the copy must not commit the partial file
                if (isStopped() || isDownloadCancelled()) throw DownloadCancelledException()
                // The file is in place before DONE is written, because watchers of DONE hand it on
                destContext.closeStream()
                destContext.commit()
                emitProgress(1.0f)
                markDone(responseDto.version)
                emitDone()

                // Leaves the retry loop; only the success path gets here.
                return
            } catch (e: HttpException) {
                if (e.code() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    e.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "Stream reader caught HttpException ${e.code()}; need to skip the file")
                    /* although 404 could be corrected later (file someday could become available),
                       we will not retry downloading within this downloader instance */
                    throw e
                }
                exception = e
                Logger.getDefaultLogger().warn("FsDnLdrInt", "Stream reader caught HttpException (${e.code()}) : ${e.message}", e)
            } catch (e: SSLPeerUnverifiedException) {
                Logger.getDefaultLogger().warn("FsDnLdrInt", "SSL error on file: $currentFileDownload", e)
                throw e
            } catch (e: SSLHandshakeException) {
                if (e.cause is CertificateException) {
                    Logger.getDefaultLogger().warn("FsDnLdrInt", "SSL error on file: $currentFileDownload", e)
                    throw e
                }
                exception = e
                Logger.getDefaultLogger().warn("FsDnLdrInt", "SSLHandshakeException on file: $currentFileDownload", e)
            } catch (e: FileNotFoundException) {
                // handled in external method
                throw e
            } catch (e: NotEnoughSpaceException) {
                // handled in external method
                throw e
            } catch (e: UnknownHostException) { // connection may be restored before the next retry
                exception = e
                Logger.getDefaultLogger().warn("FsDnLdrInt", "Stream reader caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: ${e.message}")
            } catch (e: IOException) {
                exception = e
                Logger.getDefaultLogger().warn("FsDnLdrInt", "Stream reader caught exception; retry count $i", e)
            }
        } while (++i <= MAX_DOWNLOAD_RETRIES) // keep always this check at the end!!!
        throw exception!!
    }

    /**
     * Counts the bytes written for one response chain and reports progress to Realm and
     * statusSubject at most once per 512,000-byte step (500 * 1024). For example, with
     * fullFileSize 2,000,000, the first report comes at 600,000 bytes (0.3) if reads arrive in
     * 600,000-byte chunks. advance also throws DownloadCancelledException on stop or cancel, which
     * ends the copy loop.
     */
    private inner class ProgressObserver(
        private val fullFileSize: Long
    ) {
        private var downloadedBytes: Long = 0

        fun downloadedBytes() = downloadedBytes

        /**
         * The last step reported. A new report is sent only when downloadedBytes crosses into a
         * higher multiple of 512,000.
         */
        private var stepCount = 0L

        fun advance(thisTime: Int) {
            downloadedBytes += thisTime
            val newStepCount = downloadedBytes / (500 * 1024) // 500 Kb per step
            if (newStepCount > stepCount) {
                // fullFileSize is the body's contentLength from the response that created this
                // observer.
                val progress = downloadedBytes.toFloat() / fullFileSize
                Logger.getDefaultLogger().verbose("FsDnLdrInt", "Progress $progress")
                updateProgress(progress)
                emitProgress(progress)
                stepCount = newStepCount
            }
            if (isStopped() || isDownloadCancelled()) throw DownloadCancelledException()
        }
    }

    /**
     * Copies the body into outputStream through the shared 512 KiB buffer, checking for stop or
     * cancel before and after each write. On cancel it returns without flushing, and the check
     * after copyBody turns that into DownloadCancelledException. Only the input stream is closed
     * here; the output stream belongs to the destination.
     */
    private fun ResponseBody.copyBody(outputStream: FileOutputStream, progressObserver: ProgressObserver) {
        // write stream body to file
        byteStream().use {
            while (true) {
                val readBytes = it.read(byteBuffer)

                // -1 means end of stream. A read can return fewer bytes than the buffer holds, so
                // only readBytes bytes are written.
                if (readBytes == -1) break

                // synch w/ cancel request
                if (isStopped() || isDownloadCancelled()) return

                // pass read bytes to the file
                outputStream.write(byteBuffer, 0, readBytes)

                // synch w/ cancel request
                if (isStopped() || isDownloadCancelled()) return

                // advance progress
                progressObserver.advance(readBytes)
            }
            // Only reached at normal end of stream.
            outputStream.flush()
        }
    }

    /**
     * Serves the item from an AVAILABLE offline copy instead of the network. Target creation and
     * the free-space check match downloadFile, then a 16 KiB copy loop, commit, DONE with the
     * offline file's size, done event, onComplete and finally FINALIZED. There are no retries; any
     * exception goes straight to processQueue.
     */
    private fun copyOfflineFile(sourceOfflineFile: FileOfflineModel) {
        Logger.getDefaultLogger().verbose(
            "FsDnLdrInt",
            "Start copying file $sourceOfflineFile to $currentFileDownload")
        // A stop here leaves the model PENDING with nothing written, and processQueue then emits
        // the cancelled event.
        if (isStopped()) return
        markDownloadingInRealm()
        emitProgress(0.0f)

        when (destContext) {
            is FileDestination -> (destContext as FileDestination).createTempFile()
            is DocumentDestination -> {
                // true rules out a network lookup. A file with no Realm entry and an extension
                // MimeTypeMap does not know fails with IllegalStateException, which stops the
                // queue.
                val mimeType = resolveMimeType(true) ?:
                    throw IllegalStateException("Can't get mime-type from $currentFileDownload")
                val displayName = File(currentFileDownload.sourcePath).name
                (destContext as DocumentDestination).createDocFile(displayName, mimeType)
            }
        }
        val localFile = File(sourceOfflineFile.localPath)
        destContext.checkFreeSpace(localFile.length())

        var error: Exception? = null
        var fileInputStream: InputStream? = null
        try {
            fileInputStream = FileInputStream(localFile)
            val outputStream = destContext.openStream()
            val buffer = ByteArray(16384)
            var readBytes = fileInputStream.read(buffer)
            // A read of 0 or -1 ends the loop. On stop or cancel, the return inside try still runs
            // finally, which closes both streams, but the commit below is skipped.
            while (readBytes > 0) {
                // synch w/ cancel request
                if (isStopped() || isDownloadCancelled()) return
                outputStream.write(buffer, 0, readBytes)
                // synch w/ cancel request
                if (isStopped() || isDownloadCancelled()) return
                readBytes = fileInputStream.read(buffer)
            }
        } catch (e: Exception) {
            error = e
            throw e
        } finally {
            // The input stream is closed on every path. The destination stream is closed on
            // success or early return and handed to onError on failure.
            fileInputStream?.close()
            if (error == null) destContext.closeStream()
            else destContext.onError(error)
        }

        destContext.commit()
        emitProgress(1.0f)
        // The total size comes from the offline model, not from the bytes copied.
        markDone(sourceOfflineFile.size)
        emitDone()

        destContext.onComplete()

        // delay marking file finalized until listeners have been notified
        Thread.sleep(500)
        markFinalized()

        FileManager.browser.fetchDirectory(currentFileDownload.remoteDir)
    }

    /**
     * For a file-path target, works out which permissions writing to its parent directory needs,
     * and throws PermissionsNotGrantedException if any is missing. App-specific external dirs need
     * none. On API 30+ the dir must pass isExternalStorageManager, and on API 29 the app must be
     * in legacy storage mode; otherwise both throw IllegalStateException. Below API 29,
     * WRITE_EXTERNAL_STORAGE is required.
     */
    private fun checkStoragePermissions() {
        when (destContext) {
            is FileDestination -> {
                val destParentDir = File((destContext as FileDestination).destFilePath).parentFile
                Logger.getDefaultLogger().verbose("FsDnLdrInt", "Checking access to ${destParentDir?.absolutePath}")
                val requiredPermissions: List<String> = run {
                    if (destParentDir != null) {
                        // app doesn't need any permissions to write to app-specific dirs
                        val writesToAppDir = appDirs.any { destParentDir.startsWith(it) }
                        if (writesToAppDir) {
                            Logger.getDefaultLogger().verbose(
                                "FsDnLdrInt",
                                "App tries to write to app-specific directory, no permissions required"
                            )
                            return@run emptyList()
                        }
                    }

                    if (Build.VERSION.SDK_INT >= 30) { // Android 11
                        if (destParentDir != null && Environment.isExternalStorageManager(destParentDir)) {
                            // app is able to write to any shared directories, no permissions required
                            emptyList()
                        } else throw IllegalStateException("Direct file path is not allowed when scoped storage is enforced")
                    } else if (Build.VERSION.SDK_INT >= 29) { // Android 10
                        if (destParentDir != null && Environment.isExternalStorageLegacy(destParentDir)) {
                            // scope-storage opt-out by target SDK version or user selection
                            Logger.getDefaultLogger().verbose("FsDnLdrInt", "App is opted-out from scoped storage")
                            listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else if (destParentDir == null && Environment.isExternalStorageLegacy()) {
                            // scope storage opt-out explicitly; this only can happen for API 29, as for API 30
                            // and above we'll throw exception earlier
                            Logger.getDefaultLogger().verbose("FsDnLdrInt", "App is opted-out from scoped storage")
                            listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {// scope storage enforced; direct file path is forbidden
                            throw IllegalStateException("Direct file path is not allowed when scoped storage is enforced")
                        }
                    } else {// App works on pre-Android 10 device
                        Logger.getDefaultLogger().verbose(
                            "FsDnLdrInt",
                            "App is running on pre- scope-storage device and tries to write outside of app-specific dir"
                        )
                        listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
                // The empty lists from the app-dir and storage-manager cases also go through this
                // check.
                if (!hasPermissions(FileManager.appContext, requiredPermissions)) {
                    Logger.getDefaultLogger().error("FsDnLdrInt", "One or more permissions denied: $requiredPermissions")
                    throw PermissionsNotGrantedException(requiredPermissions)
                }
            }
            else -> {} // other destinations are not checked for permissions
        }
    }

    /**
     * Absolute paths of the app's external files dirs on each storage volume. getExternalFilesDirs
     * can return null for an unavailable volume, so null entries are dropped.
     */
    private val appDirs: List<String> by lazy(LazyThreadSafetyMode.NONE) {
        FileManager.appContext
            .let { context ->
                ContextCompat.getExternalFilesDirs(context, null)
                    .filter { it != null }
                    .map { it.absolutePath }
            }
    }

    /**
     * Returns the offline model for the same remote path only if its status is AVAILABLE and its
     * local file exists and is readable. It returns null on stop, on null input or when any check
     * fails, and the caller then downloads over the network.
     */
    private fun findOfflineFile(forDownload: FileDownloadModel?): FileOfflineModel? {
        if (isStopped()) return null
        if (forDownload == null) return null

        // Refreshing makes models written through other Realm instances since the last read
        // visible.
        realm.refresh()
        var offlineModel = realm
            .where(FileOfflineModel::class.java)
            .equalTo("remotePath", forDownload.sourcePath)
            .findFirst()
        if (offlineModel != null) {
            if (offlineModel.status == FileOfflineModel.Status.AVAILABLE.name) {
                // check if there's local file for offline model
                val localFile = File(offlineModel.localPath)
                if (localFile.exists() && localFile.canRead()) {
                    Logger.getDefaultLogger().verbose("FsDnLdrInt", "Local offline file found: $offlineModel")
                } else {
                    Logger.getDefaultLogger().verbose(
                        "FsDnLdrInt",
                        "Local offline model found, but file does not exist or can't be read: $offlineModel")
                    offlineModel = null
                }
            } else {
                Logger.getDefaultLogger().verbose(
                    "FsDnLdrInt",
                    "Local offline model found, but status is not AVAILABLE: $offlineModel")
                offlineModel = null
            }
        } else Logger.getDefaultLogger().verbose("FsDnLdrInt", "Local offline model not found")
        return offlineModel
    }

    /**
     * Returns the first non-null of three: the remoteId of the FileEntity stored for this path,
     * the MIME type MimeTypeMap gives for the extension, and, only when local is false, the
     * mimeType from a getMetadata call with retries. With local = true, an unknown extension and
     * no entity yield null.
     */
    private fun resolveMimeType(local: Boolean): String? {
        realm.refresh()
        val entity = realm  // find entity in local DB
            .where(FileEntity::class.java)
            .equalTo("path", currentFileDownload.sourcePath)
            .findFirst()

        return entity?.remoteId
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(
                currentFileDownload.sourcePath
            ).extension)
            ?: if (!local) (FileManager.browser.restApi
                .getMetadata(FileManager.instance.token, currentFileDownload.sourcePath, false, 1, 0)
                .withRetry()
                .blockingGet() as FileMetadata).mimeType
            else null
    }

    /**
     * The oldest uncancelled PENDING model by ascending queuedAt, or null when the queue is empty.
     */
    private fun findPendingDownload(): FileDownloadModel? {
        realm.refresh()
        val pendingDownloads = realm.where(FileDownloadModel::class.java)
            .equalTo("isCancelled", false)
            .equalTo("status", FileDownloadModel.Status.PENDING.name)
            .sort("queuedAt")
            .findFirst()
        return pendingDownloads
    }

    /**
     * Moves every ERROR or DOWNLOADING model back to PENDING in one transaction. Only status
     * changes, so models flagged isCancelled stay out of the queue.
     */
    private fun resetStuckDownloads() {
        realm.refresh()
        realm.executeTransaction { transactionRealm ->
            // find stuck downloads
            val stuckDownloads = transactionRealm.where(FileDownloadModel::class.java)
                .`in`("status", arrayOf(
                    FileDownloadModel.Status.ERROR.name,
                    FileDownloadModel.Status.DOWNLOADING.name
                ))
                .findAll()
            for (stuck in stuckDownloads) {
                val oldStatus = stuck.status
                stuck.status = FileDownloadModel.Status.PENDING.name
                Logger.getDefaultLogger().verbose(
                    "FsDnLdrInt",
                    "FileDownloadModel status was reset from $oldStatus to pending: $stuck"
                )
            }
        }
    }

    /**
     * The mark* methods share the same guards: they write nothing after a stop (markCancelled
     * excepted) or once the model has been deleted.
     */
    private fun markDownloadingInRealm() {
        if (isStopped()) return
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.status = FileDownloadModel.Status.DOWNLOADING.name
            currentFileDownload.progress = 0f
            Logger.getDefaultLogger().debug("FsDnLdrInt", "File status changed: $currentFileDownload")
        }
    }

    private fun markDone(fileSize: Long) {
        if (isStopped()) return
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.progress = 1f
            currentFileDownload.status = FileDownloadModel.Status.DONE.name
            // startTime receives the completion time here.
            currentFileDownload.startTime = System.currentTimeMillis()
            currentFileDownload.totalSize = fileSize
            Logger.getDefaultLogger().debug("FsDnLdrInt", "File status changed: $currentFileDownload")
        }
    }

    private fun markFinalized() {
        if (isStopped()) return
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.status = FileDownloadModel.Status.FINALIZED.name
            Logger.getDefaultLogger().debug("FsDnLdrInt", "File status changed: $currentFileDownload")
        }
    }

    private fun updateProgress(progress: Float) {
        if (isStopped()) return
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.progress = progress
            Logger.getDefaultLogger().debug("FsDnLdrInt", "File progress changed: $currentFileDownload")
        }
    }

    private fun markCancelled() {
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.isCancelled = true
            Logger.getDefaultLogger().debug("FsDnLdrInt", "File marked as cancelled: $currentFileDownload")
        }
    }

    /**
     * With ifLaxState = false, a DONE or FINALIZED status is kept, so a late failure after commit
     * does not turn a finished item into an error. With true, any status is overwritten.
     */
    private fun markError(ifLaxState: Boolean) {
        if (isStopped()) return
        if (!currentFileDownload.isValid) return

        val onlyIf = arrayOf( // states which are only changed when ifLaxState == true
            FileDownloadModel.Status.DONE.name,
            FileDownloadModel.Status.FINALIZED.name)
        if (onlyIf.contains(currentFileDownload.status) && !ifLaxState) return
        realm.executeTransaction {
            currentFileDownload.status = FileDownloadModel.Status.ERROR.name
            Logger.getDefaultLogger().warn("FsDnLdrInt", "File status changed to erroneous: $currentFileDownload")
        }
    }

    /**
     * emitProgress, emitDone and emitError send nothing once a stop or cancel is seen, so
     * listeners get no progress after cancellation. emitCancelled only needs an open Realm and a
     * valid model.
     */
    private fun emitProgress(progress: Float) {
        if (isStopped() || isDownloadCancelled()) return // synch w/ cancel request
        if (!currentFileDownload.isValid) return
        publish(DownloaderEvent(
            sourcePath = currentFileDownload.sourcePath,
            progress = progress,
            isDone = false,
            isCancelled = false,
            error = null,
            filesLeft = pendingCount()
        ))
    }

    private fun emitDone() {
        if (isStopped() || isDownloadCancelled()) return // synch w/ cancel request
        if (!currentFileDownload.isValid) return
        publish(DownloaderEvent(
            sourcePath = currentFileDownload.sourcePath,
            progress = 1.0f,
            isDone = true,
            isCancelled = false,
            error = null,
            filesLeft = pendingCount()
        ))
    }

    /**
     * Not gated by isStopped or isDownloadCancelled, because it is sent exactly in those cases.
     */
    private fun emitCancelled() {
        if (realm.isClosed) return
        if (!currentFileDownload.isValid) return
        publish(DownloaderEvent(
            sourcePath = currentFileDownload.sourcePath,
            progress = currentFileDownload.progress,
            isDone = false,
            isCancelled = true,
            error = null,
            filesLeft = pendingCount()
        )
        )
    }

    private fun emitError(error: Throwable) {
        if (isStopped() || isDownloadCancelled()) return // synch w/ cancel request
        if (!currentFileDownload.isValid) return
        publish(DownloaderEvent(
            sourcePath = currentFileDownload.sourcePath,
            progress = currentFileDownload.progress,
            isDone = false,
            isCancelled = false,
            error = error,
            filesLeft = pendingCount()
        ))
    }

    /**
     * Subject.onNext calls subscribers on the downloader thread unless they switch schedulers.
     */
    private fun publish(event: DownloaderEvent) {
        statusSubject.onNext(event)
    }

    /**
     * Queried fresh for every event, so filesLeft leaves out the current item once its status is
     * no longer PENDING.
     */
    private fun pendingCount(): Int {
        realm.refresh()
        return realm.where(FileDownloadModel::class.java)
            .equalTo("isCancelled", false)
            .equalTo("status", FileDownloadModel.Status.PENDING.name)
            .findAll()
            .size
    }

    /** @return true when cancelled, otherwise - false */
    private fun sleepWithCancelCheck(delaySec: Long): Boolean {
        // delaySec * 100 ticks of 10 ms. The inclusive range gives one extra tick, e.g. 4 s
        // becomes 401 sleeps, about 4.01 s. Cancel is checked after each tick, so it is noticed
        // within about 10 ms.
        val milliDelay = delaySec * 100L // number of 10 ms sleeps
        for (elapsed in 0L..milliDelay) {
            Thread.sleep(10L)
            if (isDownloadCancelled() || isStopped()) {
                Logger.getDefaultLogger().verbose("FsDnLdrInt", "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

    //~ Cancellation flag handling
    private val stopRequested = AtomicBoolean(false)

    /**
     * True once stopRequested is set or the owning thread is interrupted. isInterrupted only reads
     * the interrupt flag and does not clear it.
     */
    fun isStopped() = stopRequested.get() || thread?.isInterrupted == true

    /**
     * A closed Realm or a deleted model counts as cancelled. Otherwise Realm is refreshed so an
     * isCancelled written elsewhere is seen.
     */
    private fun isDownloadCancelled(): Boolean {
        val done = if (realm.isClosed) true else {
            // so we get the latest version of download model from DB
            realm.refresh()
            if (!currentFileDownload.isValid) true
            else currentFileDownload.isCancelled
        }
        if (done) Logger.getDefaultLogger().verbose("FsDnLdrInt", "Current file download cancelled")
        return done
    }

    private fun onFinished() {
    }

    private fun onFailure(exception: Throwable) {
    }

    companion object

    /**
     * Allocated on first copy and reused for every read in copyBody, across items and retries.
     */
    private val byteBuffer by lazy { ByteArray(512 * 1024) }
}
