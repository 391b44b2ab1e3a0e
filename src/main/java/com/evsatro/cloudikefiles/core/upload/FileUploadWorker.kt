/*
 * Uploads a queue of FileUploadModel records kept in Realm, one at a time, sending each local file
 * or content URI to the server and reporting progress through statusSubj. run() opens Realm and
 * calls runUploadLoop, which first resets stale records and then keeps taking the oldest PENDING
 * record and passing it to uploadWithRetries. uploadWithRetries calls uploadFile, which asks the
 * server to create the upload, sends the bytes as one request or as 5 MiB parts, and then
 * confirms. Three nested retry layers (uploadWithRetries, awaitWithRetry and the Call-based
 * uploadPart) share one delay list and the same cancellation checks. Realm instances are bound to
 * the thread that opened them, so every method that touches realm or currentFileUpload must run on
 * the thread executing run().
 */
package com.evsatro.cloudikefiles.core.upload

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikefiles.cache.NetworkLogger
import com.evsatro.cloudikefiles.cache.NetworkStateReceiver
import com.evsatro.cloudikefiles.cache.hasPermissions
import com.evsatro.cloudikefiles.cache.NTuple2
import com.evsatro.cloudikefiles.cache.NTuple5
import com.evsatro.cloudikefiles.cache.isNullMismatch
import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.exception.ApiException
import com.evsatro.cloudikefiles.core.upload.event.UploaderEvent
import com.evsatro.cloudikefiles.rest.RestApi
import com.evsatro.cloudikefiles.rest.dto.FileCreateRequest
import com.evsatro.cloudikefiles.rest.dto.FileCreateResponse
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.dto.FilePartCreateRequest
import com.evsatro.logging.Logger
import io.reactivex.Single
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.LazyThreadSafetyMode

/**
 * Runnable that handles every queued upload in one run() call. statusSubj receives an
 * UploaderEvent for each progress, confirm, finish or failure notification about the current
 * record.
 */
class FileUploadWorker(
    private val statusSubj: io.reactivex.subjects.Subject<UploaderEvent>
) : Runnable {

    companion object {
        private const val DEBUG_TAG = "FsUpLdrInt"
        /**
         * 5 * 1024 * 1024 bytes. This is both the size of each multipart chunk and the size of the
         * shared read buffer.
         */
        private const val PART_SIZE = 5_242_880 //5MB
        /**
         * Delay before retry n is element n-1. With 4 entries, each retry loop makes 1 immediate
         * attempt plus 4 delayed ones, waiting 1+4+7+10 = 22 s in total.
         */
        private val RETRY_DELAYS_SECONDS = listOf<Long>(1, 4, 7, 10)
        /**
         * Sleep slice used by waitForDelay, so that cancellation is noticed within about 10 ms
         * during a retry delay.
         */
        private const val RETRY_SLEEP_STATE_TICK_MS = 10L
    }

    /**
     * Client behind the Retrofit service. BASIC logging writes only request and response lines
     * through the default logger. Reads and writes time out after 30 s.
     */
    private val httpClient: OkHttpClient by lazy {
        app.createOkHttpClientBuilder()
            .addInterceptor(HttpLoggingInterceptor {
                Logger.getDefaultLogger().verbose(DEBUG_TAG, it)
            }.setLevel(HttpLoggingInterceptor.Level.BASIC))
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Client used for the raw data uploads in the uploadPart methods. HEADERS level logs headers
     * but never bodies, so file bytes do not reach the log.
     */
    private val httpClientWithoutLogger: OkHttpClient by lazy {
        app.createOkHttpClientBuilder()
            .addInterceptor(HttpLoggingInterceptor {
                Logger.getDefaultLogger().verbose(DEBUG_TAG, it)
            }.setLevel(HttpLoggingInterceptor.Level.HEADERS))
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit service that runs on httpClient and is used for createFile, createPart and
     * postToUrl. Its Single results are consumed with blockingGet on the worker thread.
     */
    private val evsatroService: RestApi by lazy {
        app.createRetrofitBuilder()
            .client(httpClient)
            .build()
            .create(RestApi::class.java)
    }

    /**
     * Read on each access, so it always returns the current FileManager.instance rather than a
     * cached copy.
     */
    private val app: FileManager
        get() = FileManager.instance

    // shared read buffer, large enough for one part
    private val buffer: ByteArray by lazy { ByteArray(PART_SIZE) }

    /**
     * Assigned at the start of run() and closed in its finally block. Any method that queries or
     * writes it outside a run() call fails because it is not initialized.
     */
    private lateinit var realm: Realm

    /**
     * Record being handled in the current loop iteration. It is reassigned by runUploadLoop on
     * each pass, and most state and notify helpers read or write it.
     */
    private lateinit var currentFileUpload: FileUploadModel

    /**
     * Thread whose interrupt flag isCancelled also checks. It is set from outside through
     * setUploadThread and may be null.
     */
    private var uploadThread: Thread? = null
    /**
     * Cancellation flag that persists for the whole worker. It is set after an
     * InterruptedException and never cleared, so every later isCancelled call returns true.
     */
    private val cancelRequested = AtomicBoolean(false)
    /**
     * Number of delayed retries allowed by each retry loop, which is 4 for the current delay list.
     */
    private val _retryCount = RETRY_DELAYS_SECONDS.count()
    //region APP_SPECIFIC_DIRS for Scoped Storage
    private val appSpecificDirectories: List<String> by lazy(LazyThreadSafetyMode.NONE) {
        val context = FileManager.appContext
        // getExternalFilesDir and externalCacheDir can be null when external storage is not
        // available. listOfNotNull drops them, so only existing roots are compared by
        // checkStoragePermissions.
        listOfNotNull(
            context.filesDir,
            context.cacheDir,
            context.getExternalFilesDir(null),
            context.externalCacheDir
        ).map { it.absolutePath }
    }

    //endregion

    override fun run() {
        // Realm is opened here, on the thread that runs the loop, because Realm objects can only
        // be used on the thread that created them.
        realm = FileManager.instance.realm
        try {
            runUploadLoop()
        } finally {
            // The realm is closed even if the loop throws, so that the instance is not leaked.
            // Afterwards isStopRequested reports true, because it sees a closed realm.
            realm.close()
        }
    }

    /**
     * Returns true if at least one upload finished without a cancel or stop. lastError records the
     * most recent failure, and the finally block uses it to choose between onComplete and
     * onFatalError.
     */
    private fun runUploadLoop(): Boolean {
        Logger.getDefaultLogger().info(DEBUG_TAG, "File Uploader started")
        // Runs before the first query, so that records left in ERROR, UPLOADING or CONFIRMING by
        // an earlier run can be picked up again as PENDING.
        resetFailedUploads()
        NetworkLogger.logActiveNetwork()
        var uploaded = false
        var lastError: Throwable? = null
        try {
            while (true) {
                // The loop ends as soon as no non-cancelled PENDING record remains. Each branch
                // below must therefore move the record out of PENDING, or the same record would be
                // fetched again.
                currentFileUpload = nextPendingUpload() ?: break
                try {
                    // Once a cancel has been requested, each remaining record is flagged
                    // isCancelled and its URI grant and cache are released. The flag removes the
                    // record from nextPendingUpload's query, so the loop drains the queue and
                    // stops.
                    if (isCancelled()) {
                        markCancelled()
                        releasePersistableUri(currentFileUpload)
                        deleteCachedFile(currentFileUpload)
                        continue
                    }
                    // With no network, every PENDING and UPLOADING record is switched to ERROR and
                    // the loop stops. resetFailedUploads brings them back to PENDING on the next
                    // run if their source still exists.
                    if (!NetworkStateReceiver.getNetworkState(FileManager.appContext).isConnected) {
                        failPendingUploads()
                        break
                    }
                    // one of sourcePath and sourceUri must be null
                    check(
                        isNullMismatch(
                            currentFileUpload.sourcePath,
                            currentFileUpload.tempPath
                        )
                    ) { "Only one of sourcePath and sourceUri must be non-null" }
                    // remoteId is used as the local path when sourcePath is null. deleteCachedFile
                    // later deletes the file at remoteId and its parent directory.
                    val filePathMaybeNull = currentFileUpload.sourcePath
                        ?: currentFileUpload.remoteId
                    val sourceUriMaybeNull = currentFileUpload.tempPath
                    //check requirements
                    check(!(filePathMaybeNull == null && sourceUriMaybeNull == null))
                    // Only path-based sources go through the permission check. For a URI source,
                    // the persistable grant is released once its upload attempt returns.
                    if (filePathMaybeNull != null) {
                        checkStoragePermissions(filePathMaybeNull)
                        uploadWithRetries()
                        deleteCachedFile(currentFileUpload)
                    } else if (sourceUriMaybeNull != null) {
                        uploadWithRetries()
                        releasePersistableUri(currentFileUpload)
                        deleteCachedFile(currentFileUpload)
                    }

                    // If the upload was stopped or cancelled partway, a finish event is sent and
                    // uploaded stays unchanged.
                    if (isCancelled() || isStopRequested()) {
                        notifyFinished()
                    } else {
                        uploaded = true
                    }
                } catch (e: HttpException) {
                    val response = e.response()
                    // 401 and 402 stop the whole queue. The matching typed exception is sent to
                    // listeners, and all remaining pending records are failed, because later
                    // uploads would get the same answer.
                    if (response != null && (response.code() in listOf(401, 402))) {
                        Logger.getDefaultLogger().warn(
                            DEBUG_TAG,
                            "Main loop caught fatal HttpException (${response.code()}) " +
                                    "for model $currentFileUpload; breaking the loop", e
                        )
                        when (response.code()) {
                            401 -> notifyFailed(UnauthorizedException())
                            402 -> notifyFailed(QuotaExceededException())
                        }
                        lastError = e
                        failPendingUploads()
                        break // main loop
                    } else {
                        // Other HTTP codes have already been retried and marked ERROR inside
                        // uploadWithRetries. Here the error is only recorded and the loop moves on
                        // to the next record.
                        lastError = e
                    }
                } catch (e: SSLPeerUnverifiedException) {
                    //failed SSL pinning any exception equals unverified
                    Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL pinning error on file: $currentFileUpload", e)
                    // Pinning failures stop the loop without failing the other pending records, so
                    // those stay PENDING for a later run.
                    markError(false)
                    lastError = SSLPinningException(e)
                    break // main loop
                } catch (e: SSLHandshakeException) {
                    // A handshake failure caused by CertificateException is treated like a pinning
                    // failure. Any other handshake failure only marks this record and the loop
                    // continues.
                    if (e.cause is CertificateException) {
                        //failed SSL pinning
                        Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL pinning error on file: $currentFileUpload", e)
                        markError(false)
                        lastError = SSLPinningException(e)
                        break // main loop
                    }
                    Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL handshake failed on file $currentFileUpload", e)
                    lastError = e
                    markError(false)
                } catch (e: PermissionsNotGrantedException) {
                    Logger.getDefaultLogger().warn(DEBUG_TAG, "Exception caught", e)
                    // Thrown by checkStoragePermissions. The record is marked ERROR, and
                    // resetFailedUploads will retry it next run if its file still exists.
                    lastError = e
                    markError(false)
                } catch (e: FileNotFoundException) {
                    Logger.getDefaultLogger().debug(DEBUG_TAG, "Local file not found: $currentFileUpload", e)
                    // A missing local file is not recorded in lastError, so on its own it does not
                    // make the run end in onFatalError.
                    markError(false)
                } catch (e: InterruptedException) {
                    Logger.getDefaultLogger().debug(
                        DEBUG_TAG,
                        "Interrupted IO exception while uploading $currentFileUpload; ${e.message}", e
                    )
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again here. cancelRequested is also set, so the next iterations cancel every
                    // remaining record.
                    Thread.currentThread().interrupt()
                    cancelRequested.set(true)
                } catch (e: IllegalStateException) {
                    Logger.getDefaultLogger().warn(
                        DEBUG_TAG,
                        "Fatal exception caught; deleting $currentFileUpload", e
                    )
                    // IllegalStateException comes from the source checks or from
                    // checkStoragePermissions refusing a direct path. The record is removed from
                    // Realm altogether instead of being kept as ERROR.
                    releasePersistableUri(currentFileUpload)
                    deleteCachedFile(currentFileUpload)
                    realm.executeTransaction {
                        currentFileUpload.deleteFromRealm()
                    }
                    lastError = e
                } catch (e: Exception) {
                    // Any other failure marks the record ERROR without deleting it and continues
                    // with the next one.
                    lastError = e
                    markError(false)
                }
            }
        } finally {
            // Runs on every exit, including break and exceptions. A non-null lastError from any
            // record during the run selects onFatalError, even if later records succeeded.
            val error = lastError
            if (error == null) {
                onComplete()
            } else {
                onFatalError(error)
            }
            Logger.getDefaultLogger().verbose(
                DEBUG_TAG,
                if (isCancelled()) "Upload cancelled/interrupted" else "All files processed"
            )
            Logger.getDefaultLogger().info(DEBUG_TAG, "Uploader finished")
        }
        return uploaded
    }

    /**
     * Retries the whole uploadFile flow, starting from createFile each time. For example, a part
     * that keeps failing with IOException is tried 5 times inside uploadPart and then thrown here,
     * and that can happen on up to 5 outer attempts.
     */
    private fun uploadWithRetries() {
        // Refreshes size and modification time once before the loop. Every attempt then builds its
        // sources from the same stored values.
        loadFileAttributes()
        var error: Throwable? = null
        var success = false
        var retryNo = 0
        do {
            try {
                if (retryNo > 0) {
                    // On retry 1 the delay is RETRY_DELAYS_SECONDS[0] = 1 s, and on retry 4 it is
                    // RETRY_DELAYS_SECONDS[3] = 10 s.
                    val retryDelay = RETRY_DELAYS_SECONDS[retryNo - 1]
                    Logger.getDefaultLogger().warn(
                        DEBUG_TAG, "Delay retry by $retryDelay second(s) for file " +
                                "$currentFileUpload"
                    )
                    val cancelledDuringDelay = waitForDelay(retryDelay)
                    // If a cancel happens during the delay, the method returns without error, so
                    // the caller treats it as a stopped upload and not as a failure.
                    if (cancelledDuringDelay) return
                }
                try {
                    uploadFile()
                    success = true
                    break
                } catch (e: RuntimeException) {
                    // blockingGet can wrap a checked exception in a RuntimeException. The cause is
                    // rethrown so that the typed catch clauses below see the original IOException
                    // or HttpException.
                    e.cause?.let {
                        Logger.getDefaultLogger().verbose(DEBUG_TAG, "Unwrapping exception $e to ${e.cause}")
                        throw it
                    }
                    throw e
                }
            } catch (e: HttpException) {
                Logger.getDefaultLogger().warn(DEBUG_TAG, "HttpException (${e.code()}) caught for model $currentFileUpload", e)
                error = e
                // Only 401 and 402 leave at once so that the main loop can stop the queue. Other
                // codes are retried.
                if (e.code() in listOf(401, 402)) throw e
            } catch (e: SSLPeerUnverifiedException) {
                //failed SSL pinning any exception equals unverified
                Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL error on file: $currentFileUpload", e)
                // Pinning failures are not retried. The record is marked ERROR and listeners are
                // told before the exception goes up to the main loop.
                markError(false)
                notifyFailed(e)
                throw e
            } catch (e: SSLHandshakeException) {
                if (e.cause is CertificateException) {
                    Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL error on file: $currentFileUpload", e)
                    markError(false)
                    notifyFailed(e)
                    throw e
                }
                Logger.getDefaultLogger().warn(DEBUG_TAG, "SSLHandshakeException on file: $currentFileUpload", e)
                error = e
            } catch (e: UploadCancelledException) {
                Logger.getDefaultLogger().verbose(DEBUG_TAG, "File upload cancelled $currentFileUpload")
                return
            } catch (e: LoadFileException) {
                // A failed local read will not improve on retry, so it fails the record at once.
                Logger.getDefaultLogger().warn(DEBUG_TAG, "Error loading local file: $currentFileUpload", e)
                markError(false)
                notifyFailed(e)
                throw e
            } catch (e: FileNotFoundException) {
                // Rethrown before the IOException clause below can catch it, so a missing file is
                // never retried and reaches the main loop's FileNotFoundException handler.
                throw e
            } catch (e: SocketTimeoutException) {
                Logger.getDefaultLogger().warn(DEBUG_TAG, "SocketTimeoutException caught for file $currentFileUpload", e)
                // Timeouts keep error set and fall through to retryNo++, so they are retried.
                error = e
            } catch (e: UnknownHostException) {
                Logger.getDefaultLogger().warn(DEBUG_TAG, "UnknownHostException caught for file $currentFileUpload", e)
                // UnknownHostException has already been retried by awaitWithRetry or uploadPart,
                // so here it ends the record.
                markError(false)
                throw e
            } catch (e: IOException) {
                // Any other IOException is retried. The active network is logged to help explain
                // the failure.
                error = e
                Logger.getDefaultLogger().warn(DEBUG_TAG, "IOException caught for file $currentFileUpload ", e)
                NetworkLogger.logActiveNetwork()
            } catch (e: Exception) {
                Logger.getDefaultLogger().warn(
                    DEBUG_TAG,
                    "Exception caught for file $currentFileUpload; ${e.message}", e
                )
                markError(false)
                notifyFailed(e)
                throw e
            }
            // Retries handled by the catch clauses above reach this line. A successful attempt
            // leaves the loop through break first.
            retryNo++
        } while (!success && retryNo <= _retryCount)
        // Reached only after all 5 attempts failed. markError(true) sets ERROR even if the status
        // had already moved to CONFIRMING.
        if (!success && error != null) {
            markError(true)
            notifyFailed(error)
        }
        if (!success && error != null) {
            throw error
        }
    }

    //region Upload

    private fun uploadFile() {
        // The record moves through UPLOADING, then CONFIRMING, then DONE, with progress events at
        // 0 and at 1 and per-chunk events in between. It ends by reloading the destination
        // directory listing.
        Logger.getDefaultLogger().verbose(DEBUG_TAG, "Start uploading file $currentFileUpload")
        markUploading()
        notifyUploading(0f)
        val createResponse: FileCreateResponse
        // try to create upload
        try {
            // createFile is sent once here, without awaitWithRetry, so any failure other than a
            // conflict goes straight to uploadWithRetries.
            createResponse = evsatroService.createFile(
                app.token, createUploadRequest()
            ).blockingGet()
        } catch (e: HttpException) {
            // 409, or 403 in UPDATE mode, does not fail the upload. The record is marked DONE and
            // a renamed copy is queued, which the main loop picks up as the next PENDING record.
            if (e.response()?.code() == 403
                && currentFileUpload.overwriteMode == FileUploader.OverwriteMode.UPDATE.name
            ) {
                createConflictCopy()
                return
            } else if (e.response()?.code() == 409) {
                createConflictCopy()
                return
            }
            throw e
        }
        // Checked between each network step, so a cancel stops the flow before any further request
        // is made.
        if (isCancelled() || isStopRequested()) return
        // The server selects the mode. A blank tempPath in the create response means a single
        // request, using POST or PUT as given by its method. Otherwise the file goes up in parts
        // under that tempPath.
        if (createResponse.tempPath.isNullOrBlank()) {
            when (createResponse.method.uppercase(Locale.ROOT)) {
                "POST" -> uploadSinglePartPost(createResponse)
                else -> uploadSinglePartPut(createResponse)
            }
        } else {
            uploadMultipart(createResponse)
        }
        if (isCancelled() || isStopRequested()) return
        // The status is set before the confirm request is sent. markError(false) will not override
        // CONFIRMING, so a confirm failure that is not fatal leaves the record in CONFIRMING.
        updateUploadingFileStatus(FileUploadModel.Status.CONFIRMING)
        notifyUploading(1f)
        // The confirm request is retried by awaitWithRetry. The returned metadata carries the
        // version that finishUpload stores.
        val moveResponse = awaitWithRetry(
            evsatroService
                .postToUrl(app.token, createResponse.confirmUrl)
        )
        finishUpload(moveResponse)
        notifyConfirming()

        // Reloads the destination directory so that the uploaded file appears in the browser's
        // listing.
        val browser = FileManager.browser
        browser.fetchDirectory(currentFileUpload.destDirectory)
    }

    /**
     * Sends the file as a multipart form to the upload URL, using the form fields the server
     * returned.
     */
    private fun uploadSinglePartPost(createResponse: FileCreateResponse) {
        Logger.getDefaultLogger().verbose(DEBUG_TAG, "Uploading using single part POST mode")
        // prepare
        val source = UploadSource.create(currentFileUpload)
        // read
        val chunkSize = readChunk(source)
        // readChunk has already filled the shared buffer. The check skips building the request if
        // a cancel happened during the read.
        if (isCancelled() || isStopRequested()) return
        // request
        val multipartBuilder = MultipartBody.Builder()
        // Fields with null values are skipped, and a null map adds no fields at all.
        val formParams = createResponse.parameters ?: emptyMap()
        for (key in formParams.keys) {
            val formValue = formParams[key]
            if (formValue != null) {
                multipartBuilder.addFormDataPart(key, formValue)
            }
        }
        // The body sends buffer bytes 0 to chunkSize. Progress is measured against partSize, which
        // for a single-part source is the full stored size.
        val requestBody = UploadRequestBody(
            MediaType.parse(source.mimeType),
            buffer, 0, chunkSize, ChunkProgress(source.partSize.toLong())
        )
        // The file part goes in last, after all form fields, under the form name "file".
        multipartBuilder.addFormDataPart("file", source.fileName, requestBody)
        val requestBuilder: Request.Builder = Request.Builder().url(createResponse.uploadUrl)
            .method(createResponse.method.uppercase(Locale.ROOT), multipartBuilder.build())
        // Runs through uploadPart(Call), which retries and throws on a non-2xx response.
        val request = httpClientWithoutLogger.newCall(requestBuilder.build())
        uploadPart(request)
    }

    /**
     * Sends the raw file bytes as the request body, copying every header the server returned onto
     * the request.
     */
    private fun uploadSinglePartPut(createResponse: FileCreateResponse) {
        Logger.getDefaultLogger().verbose(DEBUG_TAG, "Uploading using single part PUT mode")
        //prepare
        val source = UploadSource.create(currentFileUpload)
        //read
        val chunkSize = readChunk(source)
        if (isCancelled() || isStopRequested()) return
        //parse mediaType from headers if presented
        var mediaType: MediaType? = null
        // The body's media type comes from the server's Content-Type header when present.
        // Otherwise no media type is set here.
        val contentType = createResponse.headers?.get("Content-Type")
        if (contentType != null) {
            mediaType = MediaType.parse(contentType)
        }
        //request
        val requestBody = UploadRequestBody(
            mediaType,
            buffer, 0, chunkSize, ChunkProgress(source.partSize.toLong())
        )
        val builder = Request.Builder()
        // Each returned header is copied as-is, and null values are skipped.
        val headers = createResponse.headers ?: emptyMap()
        for (key in headers.keys) {
            val value = headers[key]
            if (value != null) {
                builder.header(key, value)
            }
        }
        builder.url(createResponse.uploadUrl)
            .method(createResponse.method.uppercase(Locale.ROOT), requestBody)
        val request = httpClientWithoutLogger.newCall(builder.build())
        uploadPart(request)
    }

    /**
     * Splits the stored size into PART_SIZE chunks sent in order. For example, 12,000,000 bytes
     * become parts of 5,242,880, 5,242,880 and 1,514,240 bytes at offsets 0, 5,242,880 and
     * 10,485,760.
     */
    private fun uploadMultipart(createResponse: FileCreateResponse) {
        Logger.getDefaultLogger().verbose(DEBUG_TAG, "Uploading using multipart mode")
        var partIdx = 0
        var nextPartSize = currentFileUpload.size
        // One progress tracker covers all parts, so progress is bytes sent over the whole file.
        // After the first of two full parts it reads 0.5.
        val cp = ChunkProgress(nextPartSize)
        while (nextPartSize > 0) {
            // Every part except the last is exactly PART_SIZE, and the last one carries the
            // remainder.
            val curPartSize = if (nextPartSize > PART_SIZE) {
                PART_SIZE.toLong()
            } else {
                nextPartSize
            }
            // The offset is computed in Long, so for large files the multiplication does not
            // overflow Int.
            val source = UploadSource.create(
                currentFileUpload,
                partIdx,
                PART_SIZE * partIdx.toLong(),
                curPartSize.toInt()
            )
            // Each part is fully sent before the next readChunk call overwrites the shared buffer.
            uploadPart(createResponse, source, cp)
            if (isCancelled() || isStopRequested()) return
            partIdx += 1
            nextPartSize -= curPartSize
        }
    }

    /**
     * For one part, this asks the server for a signed part request, numbered from 1 as
     * partIndex+1, then reads the chunk and sends it with the returned method, URL and headers.
     */
    private fun uploadPart(
        createResponse: FileCreateResponse,
        source: UploadSource,
        cp: ChunkProgress
    ) {
        //prepare
        val request = awaitWithRetry(
            evsatroService
                .createPart(app.token, FilePartCreateRequest(createResponse.tempPath!!, source.partIndex + 1))
        )
        if (isCancelled() || isStopRequested()) return
        //read
        val chunkSize = readChunk(source)
        // The read can take a while, so the cancel check is repeated before anything goes out on
        // the network.
        if (isCancelled() || isStopRequested()) return
        //request
        var mediaType: MediaType? = null
        // The server's Content-Type header, when present, becomes the body's media type.
        val contentType = request.headers?.get("Content-Type")
        if (contentType != null) {
            mediaType = MediaType.parse(contentType)
        }
        val requestBody = UploadRequestBody(
            mediaType,
            buffer, 0, chunkSize, cp
        )
        val builder: Request.Builder = Request.Builder()
        val headers = request.headers ?: emptyMap()
        for (key in headers.keys) {
            val value = headers[key]
            if (value != null) {
                builder.header(key, value)
            }
        }
        builder.url(request.uploadUrl)
            .method(request.method.uppercase(Locale.ROOT), requestBody)
        // Data goes through the HEADERS-level client, so part bytes are never logged.
        val partRequest = httpClientWithoutLogger.newCall(builder.build())
        uploadPart(partRequest)
    }

    /**
     * Executes one prepared OkHttp call and retries it with the shared delays. A non-2xx response
     * throws ApiException, and IOExceptions are retried up to 4 times before the last error is
     * rethrown.
     */
    private fun uploadPart(request: okhttp3.Call) {
        var error: Throwable? = null
        var success = false
        var retryNo = 0
        var call: okhttp3.Call = request
        do {
            try {
                if (retryNo > 0) {
                    // An OkHttp Call can be executed only once, so each retry runs a fresh clone.
                    call = call.clone()
                    val retryDelay = RETRY_DELAYS_SECONDS[retryNo - 1]
                    Logger.getDefaultLogger().warn(DEBUG_TAG, "Delay retry by $retryDelay second(s) for http call")
                    val cancelledDuringDelay = waitForDelay(retryDelay)
                    // If a cancel arrives during a delay, the part is abandoned by throwing
                    // instead of retrying.
                    if (cancelledDuringDelay) throw UploadCancelledException()
                }
                // use closes the response, and with it the connection's body, whether or not the
                // status was successful.
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        throw ApiException("Unexpected code $response")
                    }
                }
                success = true
            } catch (e: HttpException) {
                Logger.getDefaultLogger().debug(
                    DEBUG_TAG, "CallWrapper caught HttpException (${e.code()}); for " +
                            "file $currentFileUpload", e
                )
                error = e
                // 401, 402 and 404 are not retried at this level.
                if (e.code() in listOf(401, 402, 404)) throw e
                retryNo++
            } catch (e: SSLPeerUnverifiedException) {
                //failed SSL pinning any exception equals unverified
                Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL error on file: $currentFileUpload", e)
                // Pinning failures are rethrown at once, and uploadWithRetries then marks the
                // record and notifies listeners.
                throw e
            } catch (e: SSLHandshakeException) {
                if (e.cause is CertificateException) {
                    Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL error on file: $currentFileUpload", e)
                    throw e
                }
                Logger.getDefaultLogger().warn(DEBUG_TAG, "SSLHandshakeException on file: $currentFileUpload", e)
                error = e
                retryNo++
            } catch (e: UnknownHostException) {
                // probably internet connection lost
                Logger.getDefaultLogger().warn(
                    DEBUG_TAG, "CallWrapper caught UnknownHostException; probably " +
                            "internet connection lost; retry in hope connection will be restored soon: " +
                            e.message
                )
                // Name lookup failures are retried on the chance that the connection comes back
                // within the remaining delays.
                retryNo++
                error = e
            } catch (e: IOException) {
                Logger.getDefaultLogger().warn(
                    DEBUG_TAG, "CallWrapper caught ${e::class.java.simpleName} '${e.message}'" +
                            "; retry count $retryNo", e
                )
                error = e
                retryNo++
            }
        } while (!success && retryNo <= _retryCount)
        // After 5 failed attempts the last error is rethrown to uploadFile, and from there to
        // uploadWithRetries.
        if (!success && error != null) {
            throw error
        }
    }

    //endregion

    //region Entity State

    private fun resetFailedUploads() {
        // Makes Realm see records written by other threads before the query runs.
        realm.refresh()
        // All resets and deletions happen in one transaction. deleteCachedFile checks for this
        // transaction and does not open a second one.
        realm.executeTransaction { r ->
            //get all uploads that can have status different from PENDING
            val uploads = r.where(FileUploadModel::class.java)
                .equalTo("isCancelled", false)
                .`in`(
                    "status", arrayOf(
                        FileUploadModel.Status.ERROR.name,
                        FileUploadModel.Status.UPLOADING.name,
                        FileUploadModel.Status.CONFIRMING.name
                    )
                )
                .findAll()
            for (upload in uploads) {
                val filePathMaybeNull = upload.sourcePath ?: upload.remoteId
                val sourceUriMaybeNull = upload.tempPath
                // A record whose source can't be checked, or that has neither a path nor a URI,
                // counts as missing.
                val fileExists = when {
                    filePathMaybeNull != null -> fileExists(filePathMaybeNull)
                    sourceUriMaybeNull != null -> documentExists(Uri.parse(sourceUriMaybeNull))
                    else -> false
                }
                // Existing sources go back to PENDING so the loop picks them up again, starting a
                // fresh upload from createFile.
                if (fileExists) {
                    upload.status = FileUploadModel.Status.PENDING.name
                    Logger.getDefaultLogger().verbose(
                        DEBUG_TAG,
                        "FileUploadModel status was reset from error to pending: $upload"
                    )
                } else {
                    Logger.getDefaultLogger().verbose(
                        DEBUG_TAG,
                        "FileUploadModel's file does not exist or has zero size, deleting: $upload"
                    )
                    // For a missing source, the URI grant and the cache are released before
                    // deletion, because both read fields of the record.
                    releasePersistableUri(upload)
                    deleteCachedFile(upload)
                    upload.deleteFromRealm()
                }
            }
        }
    }

    /**
     * Picks the oldest non-cancelled PENDING record by queuedAt, or null when the queue is empty.
     */
    private fun nextPendingUpload(): FileUploadModel? {
        // Refreshes so that records queued or cancelled from other threads are seen.
        realm.refresh()
        return realm.where(FileUploadModel::class.java)
            .equalTo("isCancelled", false)
            .equalTo("status", FileUploadModel.Status.PENDING.name)
            .sort("queuedAt")
            .findFirst()
    }

    /**
     * Returns true only for a regular file longer than 0 bytes, so an empty or missing file is
     * dropped by resetFailedUploads.
     */
    private fun fileExists(filePath: String): Boolean {
        val f = File(filePath)
        return f.exists() && !f.isDirectory && f.length() > 0
    }

    /**
     * Any exception from building the DocumentFile, such as an unsupported URI, counts as not
     * existing.
     */
    private fun documentExists(fileUri: Uri): Boolean {
        val f = try {
            DocumentFile.fromSingleUri(FileManager.appContext, fileUri)
        } catch (e: Exception) {
            // e.g. unsupported uri
            Logger.getDefaultLogger().warn(DEBUG_TAG, "Error checking file existence; uri: $fileUri", e)
            null
        }
        return (f != null && f.exists())
    }

    /**
     * Chooses the runtime permissions needed to read filePath and throws
     * PermissionsNotGrantedException if they are not held. Paths inside the app's own directories
     * need none.
     */
    private fun checkStoragePermissions(filePath: String) {
        val parentFile = File(filePath).parentFile
        // A plain string prefix match against the absolute paths of the app's directories.
        val isAppSpecific = appSpecificDirectories.any { filePath.startsWith(it) }
        val permissions: List<String> = if (isAppSpecific) {
            Logger.getDefaultLogger().verbose(
                DEBUG_TAG,
                "App tries to read from app-specific directory, no permissions required"
            )
            emptyList()
        } else if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and above, a path on storage the app manages needs no permission. Any
            // other path needs READ_EXTERNAL_STORAGE.
            if (parentFile != null && Environment.isExternalStorageManager(parentFile)) {
                emptyList()
            } else {
                listOf("android.permission.READ_EXTERNAL_STORAGE")
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            // On API 29, a path on legacy storage needs READ_EXTERNAL_STORAGE.
            if (parentFile != null && Environment.isExternalStorageLegacy(parentFile)) {
                listOf("android.permission.READ_EXTERNAL_STORAGE")
            } else {
                // On API 29 with scoped storage, the path is refused with IllegalStateException,
                // and the main loop then deletes the record. Only a path without a parent on a
                // legacy-storage app falls through to the permission check.
                if (parentFile != null || !Environment.isExternalStorageLegacy()) {
                    throw IllegalStateException("Direct file path is not allowed when scoped storage is enforced")
                }
                listOf("android.permission.READ_EXTERNAL_STORAGE")
            }
        } else {
            listOf("android.permission.READ_EXTERNAL_STORAGE")
        }
        // Permissions are checked, not requested. A missing one stops this record but not the
        // queue.
        if (!hasPermissions(FileManager.appContext, permissions)) {
            Logger.getDefaultLogger().error(DEBUG_TAG, "One or more permissions denied: $permissions")
            throw PermissionsNotGrantedException(permissions)
        }
    }

    /**
     * Builds the create request from the record's overwrite mode, destination and stored
     * attributes.
     */
    private fun createUploadRequest(): FileCreateRequest {
        val overwriteMode = FileUploader.OverwriteMode.valueOf(currentFileUpload.overwriteMode)
        val source = UploadSource.create(currentFileUpload)
        val destPath = currentFileUpload.destPath
        // UPDATE counts as overwriting, and in addition it sends the version to update.
        val overwrite = when (overwriteMode) {
            FileUploader.OverwriteMode.NOT_OVERWRITE -> false
            FileUploader.OverwriteMode.OVERWRITE, FileUploader.OverwriteMode.UPDATE -> true
        }
        // The version is remoteId parsed as a Long. If remoteId is not a number, the version is
        // null.
        val version = when (overwriteMode) {
            FileUploader.OverwriteMode.NOT_OVERWRITE, FileUploader.OverwriteMode.OVERWRITE -> null
            FileUploader.OverwriteMode.UPDATE -> currentFileUpload.remoteId?.toLongOrNull()
        }
        // Both times come from the record's uploadedSize, which loadFileAttributes fills with the
        // modification time. For URI sources that is the time of that call.
        val modificationTime = source.lastModified
        val creationTime = source.lastModified
        return FileCreateRequest(
            destPath,
            overwrite,
            version,
            modificationTime,
            creationTime,
            app.deviceId,
            currentFileUpload.sourcePath,
            source.fileSize
        )
    }

    /**
     * Gives up the persisted read grant on the record's tempPath URI once the upload is done with
     * it.
     */
    private fun releasePersistableUri(fileUpload: FileUploadModel) {
        // An invalid record, because it was deleted or its realm is closed, can't be read, so
        // nothing is released.
        if (!fileUpload.isValid) return
        val sourceUriMaybeNull = fileUpload.tempPath
        if (sourceUriMaybeNull != null) {
            try {
                FileManager.appContext.contentResolver.releasePersistableUriPermission(
                    Uri.parse(sourceUriMaybeNull),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                Logger.getDefaultLogger().verbose(
                    DEBUG_TAG,
                    "Persistable uri permission released for model $fileUpload"
                )
            } catch (e: SecurityException) {
                // A SecurityException while releasing is only logged, so cleanup goes on.
                Logger.getDefaultLogger().debug(
                    DEBUG_TAG,
                    "Error releasing persistable permission for $fileUpload", e
                )
            }
        }
    }

    /**
     * Deletes the file named by remoteId and its parent directory, then clears remoteId. The
     * parent is only removed if it is empty, because File.delete does not remove non-empty
     * directories.
     */
    private fun deleteCachedFile(fileUpload: FileUploadModel) {
        if (!fileUpload.isValid) return
        // A DONE model's remoteId holds the returned version, or a source its conflict copy uses.
        if (fileUpload.status == FileUploadModel.Status.DONE.name) return
        val filePath = fileUpload.remoteId
        if (filePath != null) {
            try {
                File(filePath).delete()
                File(parentPath(filePath)).delete()
            } catch (e: Exception) {
                Logger.getDefaultLogger().warn(DEBUG_TAG, "Can't delete cached file for $fileUpload")
            }
        }
        val clearCachePath = { fileUpload.remoteId = null }
        // Realm does not allow nested write transactions, so when called from inside
        // resetFailedUploads' transaction the field is set directly.
        if (realm.isInTransaction) {
            clearCachePath()
        } else {
            realm.executeTransaction { clearCachePath() }
        }
    }

    /**
     * Handles a create conflict by ending the current record and queuing a renamed copy of it.
     */
    private fun createConflictCopy() {
        val destFile = File(currentFileUpload.destPath)
        // Appends the current time before the extension. For example, /docs/report.pdf becomes
        // report_conflict_<millis>.pdf, and a name without an extension gets no trailing dot.
        val newName = "${destFile.nameWithoutExtension}_conflict_${System.currentTimeMillis()}" +
                if (destFile.extension.isNotEmpty()) ".${destFile.extension}" else ""
        // The unmanaged copy keeps every field of the original, including source, remoteId and
        // overwriteMode. Only destPath and status change before it is inserted.
        val newModel = realm.copyFromRealm(currentFileUpload)
        newModel.destPath = "${destFile.parent!!.trimEnd('/')}/$newName"
        newModel.status = FileUploadModel.Status.PENDING.name
        // The old record is marked DONE in the same transaction as the insert. Because it is DONE,
        // the deleteCachedFile call that follows leaves remoteId untouched for the copy to use.
        realm.executeTransaction { r ->
            currentFileUpload.timestamp = System.currentTimeMillis()
            currentFileUpload.status = FileUploadModel.Status.DONE.name
            r.copyToRealm(newModel)
        }
    }

    /**
     * Sets an in-progress status. DONE is refused, because finishUpload is what sets DONE here,
     * together with progress, time and version.
     */
    private fun updateUploadingFileStatus(status: FileUploadModel.Status) {
        if (status == FileUploadModel.Status.DONE) {
            throw IllegalArgumentException("Use updateUploadingFileStatusDone() instead")
        }
        if (isCancelled() || isStopRequested()) return
        if (!currentFileUpload.isValid) return
        realm.executeTransaction {
            currentFileUpload.status = status.name
            Logger.getDefaultLogger().verbose(DEBUG_TAG, "File status changed: $currentFileUpload")
        }
    }

    /**
     * Resets progress to 0 together with the status, so a retried upload does not show stale
     * progress.
     */
    private fun markUploading() {
        if (isCancelled() || isStopRequested()) return
        if (!currentFileUpload.isValid) return
        realm.executeTransaction {
            currentFileUpload.status = FileUploadModel.Status.UPLOADING.name
            currentFileUpload.progress = 0f
            Logger.getDefaultLogger().verbose(DEBUG_TAG, "File status changed: $currentFileUpload")
        }
    }

    /**
     * Sets every non-cancelled PENDING or UPLOADING record to ERROR. nextPendingUpload then finds
     * nothing, which stops the queue for this run.
     */
    private fun failPendingUploads() {
        realm.executeTransaction { r ->
            val uploads = r.where(FileUploadModel::class.java)
                .equalTo("isCancelled", false)
                .`in`(
                    "status", arrayOf(
                        FileUploadModel.Status.PENDING.name,
                        FileUploadModel.Status.UPLOADING.name
                    )
                )
                .findAll()
            for (upload in uploads) {
                upload.status = FileUploadModel.Status.ERROR.name
            }
        }
    }

    /**
     * Records completion unless the upload was stopped. remoteId is overwritten with the server
     * version, which later serves as the UPDATE version.
     */
    private fun finishUpload(info: FileMetadata) {
        if (isCancelled() || isStopRequested()) return
        if (!currentFileUpload.isValid) return
        realm.executeTransaction {
            currentFileUpload.progress = 1f
            currentFileUpload.status = FileUploadModel.Status.DONE.name
            currentFileUpload.timestamp = System.currentTimeMillis()
            currentFileUpload.remoteId = info.version.toString()
            Logger.getDefaultLogger().verbose(DEBUG_TAG, "File status changed: $currentFileUpload")
        }
    }

    /**
     * Sets the persistent flag that excludes the record from every queue query in this class.
     */
    private fun markCancelled() {
        if (!currentFileUpload.isValid) return
        realm.executeTransaction {
            currentFileUpload.isCancelled = true
            Logger.getDefaultLogger().debug(DEBUG_TAG, "File marked as cancelled: $currentFileUpload")
        }
    }

    /**
     * Writes progress in its own transaction. It is called on every progress callback, so each
     * chunk of body data costs one Realm write.
     */
    private fun applyProgress(progress: Float) {
        if (isCancelled() || isStopRequested()) return
        if (!currentFileUpload.isValid) return
        realm.executeTransaction {
            currentFileUpload.progress = progress
        }
    }

    /**
     * isFatal decides whether ERROR may replace CONFIRMING, DONE or FINALIZED. Non-fatal calls
     * leave those statuses alone.
     */
    private fun markError(isFatal: Boolean) {
        if (isCancelled() || isStopRequested()) return
        if (!currentFileUpload.isValid) return
        if (currentFileUpload.status in listOf(
                FileUploadModel.Status.CONFIRMING.name,
                FileUploadModel.Status.DONE.name,
                FileUploadModel.Status.FINALIZED.name
            ) && !isFatal
        ) return
        realm.executeTransaction {
            currentFileUpload.status = FileUploadModel.Status.ERROR.name
            Logger.getDefaultLogger().warn(DEBUG_TAG, "File status changed to erroneous: $currentFileUpload")
        }
    }

    //endregion

    //region Notifications

    private fun notifyUploading(progress: Float) {
        // Progress event with both flags false. It is skipped once the upload is stopped or
        // cancelled, and each call counts the remaining files with a fresh query.
        if (isCancelled() || isStopRequested()) return
        if (!currentFileUpload.isValid) return
        val event = UploaderEvent(
            currentFileUpload.destPath,
            progress,
            false,
            false,
            null,
            filesLeft()
        )
        emitEvent(event)
    }

    /**
     * Sent after the confirm succeeds, with progress 1 and the first flag set.
     */
    private fun notifyConfirming() {
        if (isCancelled() || isStopRequested()) return
        if (!currentFileUpload.isValid) return
        val event = UploaderEvent(
            currentFileUpload.destPath,
            1f,
            true,
            false,
            null,
            filesLeft()
        )
        emitEvent(event)
    }

    private fun notifyFinished() {
        // Unlike the other notifications, this one still fires after a cancel or stop. It only
        // needs an open realm and a valid record, and it reports the last stored progress with the
        // second flag set.
        if (realm.isClosed) return
        if (!currentFileUpload.isValid) return
        val event = UploaderEvent(
            currentFileUpload.destPath,
            currentFileUpload.progress,
            false,
            true,
            null,
            filesLeft()
        )
        emitEvent(event)
    }

    /**
     * Carries the error to listeners with the record's current progress. It is skipped when the
     * upload was stopped or cancelled.
     */
    private fun notifyFailed(e: Throwable?) {
        if (isCancelled() || isStopRequested()) return
        if (!currentFileUpload.isValid) return
        val event = UploaderEvent(
            currentFileUpload.destPath,
            currentFileUpload.progress,
            false,
            false,
            e,
            filesLeft()
        )
        emitEvent(event)
    }

    private fun emitEvent(event: UploaderEvent) {
        statusSubj.onNext(event)
    }

    /**
     * Counts the non-cancelled PENDING records after a refresh. The record being uploaded is not
     * counted, because its status is no longer PENDING.
     */
    private fun filesLeft(): Int {
        realm.refresh()
        return realm.where(FileUploadModel::class.java)
            .equalTo("isCancelled", false)
            .equalTo("status", FileUploadModel.Status.PENDING.name)
            .findAll().size
    }

    private fun onFatalError(e: Throwable) {

    }

    private fun onComplete() {

    }

    //endregion

    //region Helpers

    private fun readChunk(source: UploadSource): Int {
        // A null stream from the resolver is reported as FileNotFoundException, so this record is
        // not retried.
        val stream = FileManager.appContext.contentResolver.openInputStream(source.uri)
            ?: throw FileNotFoundException(
                "Can't open input stream on uri '${source.uri}; model: $currentFileUpload"
            )
        stream.use { ins ->
            try {
                var skipped = 0L
                // Skips forward to the part's offset. skip may move fewer bytes than asked, so it
                // is called repeatedly.
                while (skipped < source.offset) {
                    skipped += ins.skip(source.offset - skipped)
                }
                var total = 0
                // Fills buffer up to partSize bytes. An early end of stream makes it return fewer
                // bytes, which then become the body length.
                while (total < source.partSize) {
                    val read = ins.read(buffer, total, source.partSize - total)
                    if (read == -1) break
                    total += read
                }
                // Read errors become LoadFileException, which uploadWithRetries treats as a final
                // local failure.
                return total
            } catch (e: IOException) {
                throw LoadFileException(e)
            }
        }
    }

    /**
     * Stores the real size in size and the modification time in uploadedSize, where UploadSource
     * reads it back as lastModified.
     */
    private fun loadFileAttributes() {
        val filePath = currentFileUpload.sourcePath
            ?: currentFileUpload.remoteId
        val sourceUri = currentFileUpload.tempPath
        // For paths, File.length and lastModified return 0 when the file is missing.
        val info: NTuple2<Long, Long> = if (filePath != null) {
            val file = File(filePath)
            NTuple2(file.length(), file.lastModified())
        } else if (sourceUri != null) {
            val uri = Uri.parse(sourceUri)
            // A content URI has no reliable length here, so the whole stream is read once to count
            // its bytes, using the shared buffer.
            val fileSize = FileManager.appContext.contentResolver.openInputStream(uri)?.use { stream ->
                countStreamBytes(stream)
            } ?: throw FileNotFoundException("Can't get input stream for uri $currentFileUpload")
            // URI sources get the current time as their modification time.
            NTuple2(fileSize, System.currentTimeMillis())
        } else {
            throw IllegalStateException()
        }
        val (realFileSize, realFileModification) = info
        realm.executeTransaction {
            currentFileUpload.size = realFileSize
            currentFileUpload.uploadedSize = realFileModification
        }
        Logger.getDefaultLogger().verbose(DEBUG_TAG, "File attributes actualized: $currentFileUpload")
    }

    /**
     * Reads the stream to the end in PART_SIZE blocks and returns the byte count. It overwrites
     * buffer, so it must not run while a part body still needs it.
     */
    private fun countStreamBytes(stream: InputStream): Long {
        var total = 0L
        while (true) {
            val read = stream.read(buffer, 0, PART_SIZE)
            if (read == -1) {
                return total
            }
            total += read.toLong()
        }
    }

    /**
     * Tracks bytes sent against totalBytes and passes each change on as a Realm progress write and
     * a listener event. A checkpoint lets a failed chunk's bytes be taken back.
     */
    private inner class ChunkProgress(private val totalBytes: Long) :
        UploadRequestBody.UploadProgressListener {
        private var uploadedBytes = 0L
        private var checkpointBytes = 0L

        override fun onStart() {
            // Records the count at the start of a body write, so that onError can roll back to it.
            checkpointBytes = uploadedBytes
        }

        override fun onFinish() {
            checkpointBytes = uploadedBytes
        }

        override fun onProgress(chunkBytes: Int) {
            // For example, 1,048,576 bytes sent out of 10,485,760 gives progress 0.1.
            uploadedBytes += chunkBytes
            val progress = (uploadedBytes.toDouble() / totalBytes).toFloat()
            applyProgress(progress)
            notifyUploading(progress)
            // Throwing from the progress callback stops the body write in the middle of the stream
            // when a cancel or stop is noticed.
            if (isCancelled() || isStopRequested()) {
                throw UploadCancelledException()
            }
            Logger.getDefaultLogger().verbose(DEBUG_TAG, "Upload progress: $progress")
        }

        override fun onError() {
            // Rolls back to the last checkpoint, so a retried chunk is not counted twice.
            uploadedBytes = checkpointBytes
            Logger.getDefaultLogger().warn(
                DEBUG_TAG, "Chunk upload failed for file $currentFileUpload; " +
                        "progress reset to ${uploadedBytes.toFloat() / totalBytes}"
            )
        }
    }

    /**
     * True after an InterruptedException was handled, or while the registered upload thread has
     * its interrupt flag set.
     */
    fun isCancelled(): Boolean {
        if (cancelRequested.get()) return true
        val ct = uploadThread
        return ct != null && ct.isInterrupted
    }

    /**
     * Registers the thread whose interruption should count as a cancel. Pass null to stop watching
     * a thread.
     */
    fun setUploadThread(t: Thread?) {
        uploadThread = t
    }

    /**
     * Also true when the realm is closed or the record was deleted. It refreshes Realm on every
     * call, so cancellations written by other threads are seen.
     */
    private fun isStopRequested(): Boolean {
        var requested = true
        if (!realm.isClosed) {
            realm.refresh()
            if (currentFileUpload.isValid && !currentFileUpload.isCancelled) {
                requested = false
            }
        }
        if (requested) {
            Logger.getDefaultLogger().verbose(DEBUG_TAG, "Current file upload cancelled")
        }
        return requested
    }

    /**
     * Returns true as soon as a stop or cancel is seen during the wait. The 0..tickCnt range is
     * inclusive, so a 1 s delay sleeps 101 ticks of 10 ms.
     */
    private fun waitForDelay(delaySeconds: Long): Boolean {
        val ticksPerSecond = (1000 / 10).toLong()
        val tickCnt = delaySeconds * ticksPerSecond
        for (tick in 0..tickCnt) {
            Thread.sleep(RETRY_SLEEP_STATE_TICK_MS)
            if (isStopRequested() || isCancelled()) {
                Logger.getDefaultLogger().verbose(DEBUG_TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

    //endregion
    //region Retry helpers

    private fun <T> awaitWithRetry(server: Single<T>): T {
        // Blocks on the Single and retries failures with the shared delays, returning the first
        // successful value.
        var error: Throwable? = null
        var retryNo = 0
        do {
            try {
                if (retryNo > 0) {
                    val retryDelay = RETRY_DELAYS_SECONDS[retryNo - 1]
                    Logger.getDefaultLogger().warn(DEBUG_TAG, "Delay retry by $retryDelay second(s) for backend request")
                    val cancelledDuringDelay = waitForDelay(retryDelay)
                    if (cancelledDuringDelay) throw UploadCancelledException()
                }
                try {
                    // The value is returned directly from inside the loop, so the loop only
                    // continues after a failure.
                    return server.blockingGet()
                } catch (e: RuntimeException) {
                    // Checked exceptions wrapped by blockingGet are unwrapped so that the
                    // IOException clauses below can catch them.
                    e.cause?.let {
                        Logger.getDefaultLogger().verbose(DEBUG_TAG, "Unwrapping exception $e to ${e.cause}")
                        throw it
                    }
                    throw e
                }
            } catch (e: HttpException) {
                Logger.getDefaultLogger().debug(
                    DEBUG_TAG, "SingleWrapper caught HttpException (${e.code()}); for " +
                            "file $currentFileUpload", e
                )
                error = e
                // 401, 402 and 404 are not retried and go up to the caller at once.
                if (e.code() in listOf(401, 402, 404)) throw e
            } catch (e: SSLPeerUnverifiedException) {
                //failed SSL pinning any exception equals unverified
                Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL error on file: $currentFileUpload", e)
                throw e
            } catch (e: SSLHandshakeException) {
                if (e.cause is CertificateException) {
                    Logger.getDefaultLogger().warn(DEBUG_TAG, "SSL error on file: $currentFileUpload", e)
                    throw e
                }
                Logger.getDefaultLogger().warn(DEBUG_TAG, "SSLHandshakeException on file: $currentFileUpload", e)
                error = e
            } catch (e: UnknownHostException) {
                // probably internet connection lost
                Logger.getDefaultLogger().warn(
                    DEBUG_TAG, "SingleWrapper caught UnknownHostException; probably " +
                            "internet connection lost; retry in hope connection will be restored soon: " +
                            e.message
                )
                error = e
            } catch (e: IOException) {
                Logger.getDefaultLogger().warn(
                    DEBUG_TAG, "SingleWrapper caught ${e::class.java.simpleName} '${e.message}'" +
                            "; retry count $retryNo", e
                )
                error = e
            }
            retryNo++
        } while (retryNo <= _retryCount)
        // Each clause that does not rethrow sets error, so after 5 failed attempts it holds the
        // last failure.
        throw error!!
    }

    //endregion

    private class UploadSource private constructor(
        val uri: Uri,
        val fileName: String,
        val mimeType: String,
        val partIndex: Int,
        val partSize: Int,
        val offset: Long,
        val fileSize: Long,
        val lastModified: Long
    ) {
        /**
         * Builds an UploadSource describing what to read (URI, offset, length) and the metadata
         * sent to the server. It resolves either a local path or a content URI, following the same
         * null rules as the main loop.
         */
        companion object Factory {
            /**
             * Whole-file source: part 0 at offset 0, covering the stored size converted to Int.
             */
            fun create(
                fileUpload: FileUploadModel
            ): UploadSource {
                return create(
                    fileUpload, 0, 0L, fileUpload.size.toInt()
                )
            }

            /**
             * A failed check throws IllegalStateException. In the main loop that causes the record
             * to be deleted.
             */
            fun create(
                fileUpload: FileUploadModel,
                partIndex: Int,
                offset: Long,
                partSize: Int
            ): UploadSource {
                // one of sourcePath and sourceUri must be null
                check(
                    isNullMismatch(
                        fileUpload.sourcePath,
                        fileUpload.tempPath
                    )
                ) { "Only one of sourcePath and sourceUri should be not null. $fileUpload" }
                val filePathMaybeNull = fileUpload.sourcePath
                    ?: fileUpload.remoteId
                val sourceUriMaybeNull = fileUpload.tempPath
                // check requirements
                check(!(filePathMaybeNull == null && sourceUriMaybeNull == null))
                // Both branches take fileSize and lastModified from the stored size and
                // uploadedSize, not from the file itself.
                val (uri, fileName, mimeType, fileSize, lastModified) = if (filePathMaybeNull != null) {
                    val file = File(filePathMaybeNull)
                    val uri = Uri.fromFile(file)
                    val name = file.name
                    // The MIME type comes from the file extension. An unknown extension falls back
                    // to application/octet-stream.
                    var mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(file.extension)
                    if (mimeType == null) {
                        Logger.getDefaultLogger().error(
                            DEBUG_TAG, "Can't get mime-type from path, using " +
                                    "default application/octet-stream. Model $fileUpload"
                        )
                        mimeType = "application/octet-stream"
                    }
                    NTuple5(
                        uri, name, mimeType, fileUpload.size, fileUpload.uploadedSize
                    )
                } else if (sourceUriMaybeNull != null) {
                    val uri = Uri.parse(sourceUriMaybeNull)
                    val f = DocumentFile.fromSingleUri(
                        FileManager.appContext, uri
                    ) ?: throw FileNotFoundException("Can't get doc-file for uri $fileUpload")
                    // Content URIs take their file name from the last segment of the destination
                    // path, and their type from DocumentFile.
                    val name = File(fileUpload.destPath).name
                    var mimeType = f.type
                    if (mimeType == null) {
                        Logger.getDefaultLogger().error(
                            DEBUG_TAG, "Can't get mime-type from uri, using " +
                                    "default application/octet-stream. Model $fileUpload"
                        )
                        mimeType = "application/octet-stream"
                    }
                    NTuple5(
                        uri, name, mimeType, fileUpload.size, fileUpload.uploadedSize
                    )
                } else {
                    throw IllegalStateException()
                }
                // The uri is built with Uri.fromFile for paths, so readChunk can open both kinds
                // of source through the content resolver.
                return UploadSource(
                    uri,
                    fileName, mimeType, partIndex, partSize, offset, fileSize, lastModified
                )
            }
        }
    }
}
