/*
 * Runs one upload worker that keeps taking the next queued photo or video from the database,
 * checks its local file against the stored checksum, and sends it through either a proxy uploader
 * or a chunked uploader. run prepares the thread name, a subscription to the live upload config
 * and an optional Geocoder, then hands control to processUploadQueue. Each loop pass stores the
 * chosen item in the shared uploaderItem field, and the status helpers (markPending,
 * markInterrupted, handleFailure, markPermanentError, revertStatus, markDone) write that field's
 * rows, so they must only run once an item has been assigned. Exceptions thrown during an upload
 * are each mapped to one of these statuses, and some of them also end the loop. The uploaders are
 * built with this worker as an argument.
 */
package com.evsatro.cloudikephotos.core.upload.uploader

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.location.Geocoder
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.composite.EntryWithStatus
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity.MediaType
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity.UploadStatus
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.upload.ChecksumCalculationCancelledException
import com.evsatro.cloudikephotos.core.upload.FatalAccessError
import com.evsatro.cloudikephotos.core.upload.FileModifiedException
import com.evsatro.cloudikephotos.core.upload.LoadFileException
import com.evsatro.cloudikephotos.core.upload.UploadCancelledException
import com.evsatro.cloudikephotos.core.upload.UploadConfig
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper
import com.evsatro.cloudikephotos.core.upload.UploadManager.UploadExecutor
import com.evsatro.cloudikephotos.core.upload.role.RoleDesignator
import com.evsatro.cloudikephotos.core.upload.uploader.GeoAddressWriter
import com.evsatro.cloudikephotos.core.upload.uploader.UploadItemHandler.UploaderItem
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.dto.GeoDto
import com.evsatro.cloudikephotos.remote.dto.MediaItemDto
import com.evsatro.cloudikephotos.util.CryptoUtil
import com.evsatro.cloudikephotos.util.FileInfo
import com.evsatro.cloudikephotos.util.NetworkStateMonitor
import com.evsatro.logging.Logger
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import okhttp3.OkHttpClient
import retrofit2.HttpException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Runnable that empties the upload queue during one run. uploadId names the thread and keys the
 * role taken from roleDesignator. forceFull makes selection use the query with no media-type
 * filter and turns on the session check in needsRefresh.
 */
class PhotoUploadWorker(
    private val uploadId: Int,
    private val uploaderExecutor: UploadExecutor,
    private val roleDesignator: RoleDesignator,
    val forceFull: Boolean
) : Runnable {

    /**
     * Set at the start of run. For example, uploadId 3 with forceFull gives "PhUploadWrap-3F-".
     * Being lateinit, it must not be read before run has assigned it.
     */
    private lateinit var TAG: String
    /**
     * Replaced on every loop pass. selectFileForUpload may swap its photo and attr for freshly
     * loaded rows, and every status helper reads it.
     */
    lateinit var uploaderItem: UploaderItem
    /**
     * Only assigned when forceFull is false, inside selectNextPhoto.
     */
    lateinit var uploaderRole: RoleDesignator.Role
    private lateinit var uploadConfigDisposable: Disposable
    /**
     * Stays null when Geocoder.isPresent() is false. reverseGeocode then fills the result from an
     * empty address list.
     */
    private var geocoder: Geocoder? = null
    /**
     * Once an interrupt has been seen, this stays set even if the thread's own flag is later
     * cleared, so isInterrupted keeps reporting true.
     */
    @Volatile private var interrupted = false

    /**
     * Built on first use, which happens on the worker's thread.
     */
    private val httpClient: OkHttpClient by lazy { PhotoManager.createHttpClientBuilder().build() }
    /**
     * Retrofit service bound to the client above. Here it is only passed to fetchProxyUrl.
     */
    private val evsatroService by lazy {
        PhotoManager.createRetrofitBuilder()
            .client(httpClient)
            .build()
            .create(PhotosApi::class.java)
    }

    /**
     * Each uploader is created on first use. The proxy uploader is reused across passes and given
     * the newly fetched proxyUrlTemplate before each use.
     */
    private val proxyUploader by lazy { ProxyUploader(uploadId, this) }
    private val oldUploader by lazy { ChunkedPhotoUploader(uploadId, this) }
    private val defaultUploader by lazy { FakeUploader(uploadId, this) }

    /**
     * Holds UploadConfig.default until the config observable emits. It is volatile because onNext
     * may run on whatever thread the observable emits on, while handleFailure reads it on the
     * worker thread.
     */
    @Volatile
    private var uploadConfig: UploadConfig = UploadConfig.default

    /**
     * Makes the foreground counter go up at most once per run, and go down only if it actually
     * went up.
     */
    private var trackingStarted = false

    override fun run() {
        try {
            // Paired with the decrement in the finally block, so executedCount counts the workers
            // currently inside run.
            uploaderExecutor.executedCount.incrementAndGet()
            val fullObj = if (forceFull) "F" else ""
            TAG = "PhUploadWrap-$uploadId$fullObj-"
            Thread.currentThread().name = TAG
            // Every emitted config replaces uploadConfig. Its maxRetryCount decides when
            // handleFailure gives up on an item.
            uploadConfigDisposable = PhotoManager.uploadManager.configObservable.subscribeBy(
                onNext = { uploadConfig = it }
            )
            if (Geocoder.isPresent()) {
                if (geocoder == null)
                    geocoder = Geocoder(PhotoManager.context)
            } else {
                Logger.getDefaultLogger().error(TAG, "GeoCoder not available")
            }
            processUploadQueue()
        } finally {
            // Cleanup runs even when processing throws: the config subscription is released, this
            // uploadId's role is freed for reuse, and the running count is lowered.
            uploadConfigDisposable.dispose()
            roleDesignator.clearRole(uploadId)
            uploaderExecutor.executedCount.decrementAndGet()
        }
    }

    /**
     * The loop stops on network loss, interruption, an empty queue, auth failure,
     * certificate-pinning failure or roaming. Otherwise each pass selects a queue entry, resolves
     * its file, picks an uploader and turns the upload's outcome into a status. Exceptions not
     * listed there are caught per item, so one bad item does not stop the queue.
     */
    private fun processUploadQueue() {
        Logger.getDefaultLogger().info(TAG, "Uploader started")
        try {
            while (true) {
                Logger.getDefaultLogger().verbose(TAG, "Network: ${NetworkStateMonitor.currentState}")
                if (!NetworkStateMonitor.currentState.isConnected) {
                    Logger.getDefaultLogger().info(TAG, "Network disconnected detected")
                    break
                }
                // Checked before every selection, so a cancellation takes effect between items.
                if (isInterrupted) break
                val next = try {
                    selectNextPhoto()
                } catch (e: UnauthorizedException) {
                    Logger.getDefaultLogger().error(TAG, "Unauthorized access when getting next photo for upload; breaking the loop", e)
                    // Signals the controller that the token has expired. The item's status is left
                    // as the query produced it.
                    PhotoManager.uploadController.tokenExpired.onNext(true)
                    break
                } catch (e: InterruptedException) {
                    interrupted = true
                    break
                }
                if (next == null) {
                    Logger.getDefaultLogger().verbose(TAG, "No more photos/videos found for upload")
                    break
                }
                // The zeroed LocalFileEntity is a placeholder until selectFileForUpload returns
                // the real file. upload!! relies on the selected entry having an upload row.
                uploaderItem = UploaderItem(
                    photo = next.entry.photo,
                    attr = next.entry.attr,
                    upload = next.entry.upload!!,
                    file = LocalFileEntity(0, 0),
                    originalStatus = next.status
                )
                // Tracking starts only after an item is found, so an empty queue never raises the
                // foreground counter.
                startTracking()
                try {
                    val localFile = selectFileForUpload()
                    if (localFile != null) {
                        uploaderItem.file = localFile
                    } else {
                        // A null result means the item was skipped: its rows are gone, its bucket
                        // is disabled, it already has a backendId, or a missing file record was
                        // already marked PERMANENT_ERROR.
                        continue
                    }
                } catch (e: ChecksumCalculationCancelledException) {
                    // A checksum cancellation puts back the status the item had when selected,
                    // then ends the run. The finally block still stops tracking.
                    revertStatus()
                    interrupted = true
                    return
                } catch (e: InterruptedException) {
                    Logger.getDefaultLogger().warn(TAG, "Interrupted while selecting file for $uploaderItem; ${e.message}", e)
                    revertStatus()
                    // Sets the thread flag again so code further up the stack also sees the
                    // interrupt.
                    Thread.currentThread().interrupt()
                    interrupted = true
                    return
                } catch (e: Exception) {
                    Logger.getDefaultLogger().error(TAG, "Error selecting file for item $uploaderItem; ${e.message}", e)
                    // forced is true, so the retry count goes up even for an item in CONFIRMING.
                    handleFailure(true)
                    continue
                }
                // Any failure other than UnauthorizedException yields null here, which makes the
                // pass fall back to the chunked uploader.
                val proxyUrl = try {
                    PhotoManager.uploadManager.fetchProxyUrl(evsatroService)
                } catch (e: UnauthorizedException) {
                    Logger.getDefaultLogger().error(TAG, "Unauthorized received; breaking the loop", e)
                    markPending()
                    PhotoManager.uploadController.tokenExpired.onNext(true)
                    break
                } catch (e: Exception) {
                    Logger.getDefaultLogger().error(TAG, "Error occurred when getting proxy url", e)
                    null
                }
                val uploader = if (proxyUrl != null) {
                    Logger.getDefaultLogger().verbose(TAG, "Preparing internal PROXY uploader")
                    proxyUploader.also { it.proxyUrlTemplate = proxyUrl }
                } else {
                    Logger.getDefaultLogger().verbose(TAG, "Preparing internal OLD uploader")
                    oldUploader
                }
                try {
                    // Wrapped exceptions are rethrown as their cause so the handlers below see the real error
                    try {
                        uploader.handleItem(uploaderItem)
                        // Only true for a forceFull worker whose session row is gone or no longer
                        // forced. The item is then marked INTERRUPTED after a successful
                        // handleItem.
                        if (needsRefresh()) markInterrupted()
                    } catch (e: RuntimeException) {
                        // A RuntimeException with no cause is rethrown unchanged and reaches the
                        // generic Exception handler at the end.
                        val cause = e.cause ?: throw e
                        Logger.getDefaultLogger().verbose(TAG, "Unwrapping exception $e to $cause")
                        throw cause
                    }
                } catch (e: HttpException) {
                    // Branches are tried in order and several depend on the uploader type. For
                    // example, 422 from the chunked uploader matches the 400/422 branch, and 422
                    // from the proxy matches the later branch; both become permanent errors. A 500
                    // from either uploader falls through to handleFailure(false), a normal retry
                    // with backoff.
                    Logger.getDefaultLogger().error(TAG, "HttpException encountered during upload: ${e.code()}", e)
                    // 204 from the proxy counts as a failure that always raises the retry count.
                    if (204 == e.code() && uploader is ProxyUploader) {
                        handleFailure(true)
                    } else if (401 == e.code()) {
                        markPending()
                        PhotoManager.uploadController.tokenExpired.onNext(true)
                        break
                    } else if (402 == e.code()) {
                        // Payment-required: the user record is refreshed and the item goes back to
                        // PENDING. An auth failure during the refresh ends the loop instead.
                        try {
                            PhotoManager.userManager.refreshUser()
                        } catch (e: UnauthorizedException) {
                            Logger.getDefaultLogger().error(TAG, "Unauthorized received; breaking the loop", e)
                            markPending()
                            PhotoManager.uploadController.tokenExpired.onNext(true)
                            break
                        }
                        markPending()
                    } else if (403 == e.code() && uploader is ProxyUploader) {
                        // A 403 from the proxy clears the stored proxy URL. The item returns to
                        // PENDING without using up a retry.
                        PhotoManager.uploadManager.clearProxyUrl()
                        markPending()
                    } else if (404 == e.code()) {
                        markPending()
                    } else if (409 == e.code() && uploader is ProxyUploader) {
                        // handleFailure(false) leaves an item in CONFIRMING unchanged.
                        handleFailure(false)
                    } else if (listOf(413, 417).contains(e.code()) && uploader is ProxyUploader) {
                        markPermanentError()
                    } else if (415 == e.code() && uploader is ProxyUploader) {
                        markPermanentError()
                    } else if (listOf(422, 400).contains(e.code()) && uploader is ChunkedPhotoUploader) {
                        markPermanentError()
                    } else if (422 == e.code() && uploader is ProxyUploader) {
                        markPermanentError()
                    } else {
                        handleFailure(false)
                    }
                } catch (e: LoadFileException) {
                    // The catch order matters. SocketTimeoutException is a subclass of
                    // InterruptedIOException, and both SSL exceptions and UnknownHostException are
                    // IOExceptions, so each of them must be caught before the general IOException
                    // handler. A socket timeout therefore only marks the item INTERRUPTED, without
                    // setting the worker's interrupted flag.
                    Logger.getDefaultLogger().error(TAG, "Error loading local file: $uploaderItem", e)
                    handleFailure(false)
                } catch (e: FatalAccessError) {
                    Logger.getDefaultLogger().error(TAG, "Fatal access error: $uploaderItem", e)
                    markPermanentError()
                } catch (e: FileModifiedException) {
                    Logger.getDefaultLogger().error(TAG, "File was unexpectedly modified: $uploaderItem", e)
                    handleFailure(true)
                } catch (e: UploadCancelledException) {
                    markInterrupted()
                } catch (e: SocketTimeoutException) {
                    Logger.getDefaultLogger().error(TAG, "Socket timeout caught", e)
                    markInterrupted()
                } catch (e: SSLPeerUnverifiedException) {
                    Logger.getDefaultLogger().error(TAG, "SSL pinning error on file: $uploaderItem", e)
                    markPending()
                    // Pinning failures put the item back to PENDING, signal the controller and
                    // stop the worker.
                    PhotoManager.uploadController.certPinningFailed.onNext(true)
                    break
                } catch (e: SSLHandshakeException) {
                    // A handshake failure caused by a CertificateException is treated as a pinning
                    // failure. Any other handshake failure restores the original status and the
                    // loop goes on.
                    if (e.cause is CertificateException) {
                        Logger.getDefaultLogger().error(TAG, "SSL pinning error on file: $uploaderItem", e)
                        markPending()
                        PhotoManager.uploadController.certPinningFailed.onNext(true)
                        break
                    } else {
                        Logger.getDefaultLogger().error(TAG, "SSL handshake failed on file $uploaderItem", e)
                        revertStatus()
                    }
                } catch (e: DeviceInRoamingException) {
                    Logger.getDefaultLogger().warn(TAG, "Photo can't be uploaded in roaming: $uploaderItem", e)
                    // In roaming the item is marked INTERRUPTED and the whole run ends.
                    markInterrupted()
                    break
                } catch (e: InterruptedIOException) {
                    Logger.getDefaultLogger().warn(TAG, "Interrupted IO exception while uploading $uploaderItem; ${e.message}", e)
                    markInterrupted()
                    Thread.currentThread().interrupt()
                    interrupted = true
                } catch (e: UnknownHostException) {
                    Logger.getDefaultLogger().warn(TAG, "Unknown host exception while uploading $uploaderItem", e)
                    Logger.getDefaultLogger().verbose(TAG, "${NetworkStateMonitor.currentState}")
                    // The status is restored without using up a retry. On the next pass the
                    // network check may end the loop.
                    revertStatus()
                } catch (e: IOException) {
                    Logger.getDefaultLogger().error(TAG, "IOException caught: ${e.message}", e)
                    handleFailure(false)
                } catch (e: InterruptedException) {
                    Logger.getDefaultLogger().warn(TAG, "Interrupted while uploading $uploaderItem; ${e.message}", e)
                    markInterrupted()
                    Thread.currentThread().interrupt()
                    interrupted = true
                } catch (e: Exception) {
                    Logger.getDefaultLogger().error(TAG, "Error uploading item $uploaderItem; ${e.message}", e)
                    handleFailure(false)
                }
            }
        } finally {
            // Runs on every exit path, including the early returns above.
            stopTracking()
            Logger.getDefaultLogger().verbose(TAG, if (!isInterrupted) "All files processed" else "Upload cancelled/interrupted")
            Logger.getDefaultLogger().info(TAG, "Uploader finished")
        }
    }

    /**
     * remaining is quota minus used storage. For example, quota 10 GB with 9.5 GB used passes a
     * 0.5 GB limit to the queries. Without forceFull the role decides which media types are
     * queried. A role not listed below selects nothing, which ends the loop as if the queue were
     * empty.
     */
    private fun selectNextPhoto(): EntryWithStatus? {
        val dao = database.uploadDao()
        val user = PhotoManager.userManager.getUserItem()
        val remaining = user.quotaSize - user.storageSize
        var uploadQueue: EntryWithStatus?
        if (forceFull) {
            // runThrottled wraps every database access in this class.
            uploadQueue = database.runThrottled { UploadDaoHelper.getNextForUpload(dao, remaining) }
            // apply runs on the Boolean result. The candidate is returned only when its checks
            // pass; otherwise the method falls through to null.
            checkNextPhotoConditions(uploadQueue, remaining).apply {
                if (this) return uploadQueue
            }
        } else {
            uploaderRole = roleDesignator.getRole(uploadId)
            Logger.getDefaultLogger().verbose(TAG, "Obtained role: $uploaderRole")
            when (uploaderRole) {
                RoleDesignator.Role.PHOTOS_ONLY -> {
                    uploadQueue = database.runThrottled {
                        UploadDaoHelper.getNextForUpload(
                            listOf(MediaType.PHOTO.name), remaining, dao
                        )
                    }
                    if (checkNextPhotoConditions(uploadQueue, remaining)) return uploadQueue
                }
                RoleDesignator.Role.PHOTOS_THEN_VIDEOS -> {
                    uploadQueue = database.runThrottled {
                        UploadDaoHelper.getNextForUpload(
                            listOf(MediaType.PHOTO.name), remaining, dao
                        )
                    }
                    // With PHOTOS_THEN_VIDEOS, a photo that is missing or rejected by the checks
                    // leads to a video query.
                    if (checkNextPhotoConditions(uploadQueue, remaining)) return uploadQueue
                    uploadQueue = database.runThrottled {
                        UploadDaoHelper.getNextForUpload(listOf(MediaType.VIDEO.name), remaining, dao)
                    }
                    if (checkNextPhotoConditions(uploadQueue, remaining)) return uploadQueue
                }
                RoleDesignator.Role.ALL_MEDIA -> {
                    uploadQueue = database.runThrottled {
                        UploadDaoHelper.getNextForUpload(
                            listOf(MediaType.PHOTO.name, MediaType.VIDEO.name),
                            remaining,
                            dao
                        )
                    }
                    if (checkNextPhotoConditions(uploadQueue, remaining)) return uploadQueue
                }
                else -> {}
            }
        }
        return null
    }

    /**
     * A null entry is rejected. An ERROR entry whose nextRetryAt is more than one second ahead is
     * deferred: an upload is scheduled for that time, the status is persisted and false is
     * returned. For example, a retry time of now+5000 ms is deferred, while now+500 ms goes ahead.
     * Either rejection makes selectNextPhoto return null, unless a video query still follows.
     */
    @Throws(UnauthorizedException::class)
    private fun checkNextPhotoConditions(it: EntryWithStatus?, remaining: Long): Boolean {
        it ?: return false
        if (it.status == UploadStatus.ERROR) {
            if (it.entry.upload!!.nextRetryAt > System.currentTimeMillis() + 1000) {
                PhotoManager.uploadController.scheduleUpload(it.entry.upload!!.nextRetryAt)
                database.runThrottled { UploadDaoHelper.persistStatus(it, database.uploadDao()) }
                Logger.getDefaultLogger().verbose(TAG, "Photo status reverted to ${it.status} " +
                    "without changing retry count: $it")
                return false
            }
        }
        // The quota is checked against the cached user first. Only when the item looks too large
        // is the user refreshed and the comparison made again.
        if (it.entry.attr.size > remaining) {
            try {
                PhotoManager.userManager.refreshUser()
            } catch (e: UnauthorizedException) {
                Logger.getDefaultLogger().error(TAG, "Unauthorized access", e)
                database.runThrottled { UploadDaoHelper.persistStatus(it, database.uploadDao()) }
                // The status is persisted before the auth error is passed up to
                // processUploadQueue, which ends the loop.
                throw e
            }
            val item = PhotoManager.userManager.getUserItem()
            val available = item.quotaSize - item.storageSize
            if (it.entry.attr.size > available) {
                Logger.getDefaultLogger().verbose(
                    TAG,
                    "Any available photo in the upload queue is larger than remaining storage size. photo ${it.entry}, remaining storage size: $available"
                )
                database.runThrottled { UploadDaoHelper.persistStatus(it, database.uploadDao()) }
                // The item stays queued with its status persisted, and the controller is told that
                // cloud storage is low.
                PhotoManager.uploadController.lowCloudStorage.onNext(true)
                return false
            }
        }
        return true
    }

    /**
     * Repeats until the stored checksum matches the file on disk. Each pass loads the file record
     * for the current attr, hashes a readable file, and either reassigns the record to the new
     * checksum or repairs a wrong size or modification time. It then reloads photo and attr. A
     * reassignment may change the attr's file, and the next pass uses the updated attr.
     */
    private fun selectFileForUpload(): LocalFileEntity? {
        val dao = database.uploadDao()
        while (true) {
            val localFile = database.uploadDao().getExtra(uploaderItem.attr.fileId) ?: break
            var checksum: String? = null
            val fileInfo = FileInfo(localFile.path)
            // A zero length, a zero modification time or a missing file counts as inaccessible and
            // is handled like a deleted file.
            if (fileInfo.length > 0 && fileInfo.lastModified > 0 && fileInfo.exists()) {
                try {
                    Logger.getDefaultLogger().verbose(TAG, "Calculating checksum for $localFile")
                    val sha1 = calculateChecksum(localFile)
                    checksum = CryptoUtil.formatSha1(sha1)
                    Logger.getDefaultLogger().verbose(TAG, "Checksum calculated for $localFile, checksum: '$checksum'")
                    if (checksum != uploaderItem.attr.checksum) {
                        database.runThrottled {
                            UploadDaoHelper.reassignLocalFile(
                                localFile,
                                checksum,
                                fileInfo.length, dao
                            )
                        }
                    } else if (fileInfo.length != uploaderItem.attr.size) {
                        Logger.getDefaultLogger().warn(
                            TAG,
                            "attr.size does not match real file size, fixing; $uploaderItem; File: $fileInfo"
                        )
                        uploaderItem.attr.size = fileInfo.length
                        dao.updateAttr(uploaderItem.attr)
                        // After the size changes, an INTERRUPTED item is treated as PENDING, so
                        // revertStatus would restore PENDING rather than INTERRUPTED.
                        if (uploaderItem.originalStatus == UploadStatus.INTERRUPTED) uploaderItem.originalStatus = UploadStatus.PENDING
                    }
                    if (localFile.modifiedAt != fileInfo.lastModified) {
                        Logger.getDefaultLogger().warn(
                            TAG,
                            "localFileEntity.modifiedAt does not match real file modification time, fixing; $uploaderItem; File: $fileInfo"
                        )
                        localFile.modifiedAt = fileInfo.lastModified
                        dao.countExtra(localFile)
                    }
                } catch (e: InterruptedIOException) {
                    Logger.getDefaultLogger().verbose(TAG, "Interrupted during checksum calculation, $uploaderItem, local file: $localFile")
                    // An interrupted read becomes a cancellation, which processUploadQueue answers
                    // by restoring the status and ending the run.
                    throw ChecksumCalculationCancelledException()
                } catch (e: IOException) {
                    Logger.getDefaultLogger().warn(TAG, "Error calculation checksum of local file (deleting): $localFile", e)
                    // A file that cannot be read is handled as if it had been deleted.
                    database.runThrottled { UploadDaoHelper.onLocalFileDeleted(localFile, dao) }
                }
            } else {
                Logger.getDefaultLogger().warn(TAG, "File can't be accessed. File $fileInfo;  $localFile")
                database.runThrottled { UploadDaoHelper.onLocalFileDeleted(localFile, dao) }
            }
            // Reloaded because the database writes above may have changed or removed these rows.
            val photo = database.photoMasterDao().getMasterById(uploaderItem.photo.autoId)
            val attr = database.photoMasterDao().getAttr(uploaderItem.attr.autoId)
            if (photo == null || attr == null) return null
            // Disabled buckets and photos that already have a backend id are skipped without a
            // status change.
            if (!attr.isBucketEnabled) return null
            if (photo.backendId != null) return null
            if (attr.checksum == checksum) {
                // The attr's checksum changed since the item was selected, so an INTERRUPTED item
                // is treated as PENDING.
                if (uploaderItem.attr.checksum != attr.checksum &&
                    uploaderItem.originalStatus == UploadStatus.INTERRUPTED) {
                    uploaderItem.originalStatus = UploadStatus.PENDING
                }
                uploaderItem.photo = photo
                uploaderItem.attr = attr
                return localFile
            }
            // No match yet: the fresh rows are kept and the loop tries the attr's current file
            // record.
            uploaderItem.photo = photo
            uploaderItem.attr = attr
        }
        // Reached only when getExtra finds no file record for the attr's fileId.
        Logger.getDefaultLogger().error(TAG, "Error: DB inconsistency detected. Photo-attr refers to file record which does not exist: $uploaderItem")
        markPermanentError()
        return null
    }

    @Throws(ChecksumCalculationCancelledException::class, IOException::class,
        NoSuchAlgorithmException::class)
    /**
     * Builds a content URI from the media type's container and the file's localId, then feeds the
     * stream through SHA-1 in 32 KiB reads. isInterrupted is checked before every read, so a
     * cancellation stops within one buffer.
     */
    private fun calculateChecksum(localFile: LocalFileEntity): ByteArray {
        val container = LocalMediaTypeContainer.fromMediaType(uploaderItem.attr.mediaType)
            ?: throw FatalAccessError("Can't get Uri for $uploaderItem")
        val uri = ContentUris.withAppendedId(
            container.contentUri,
            localFile.localId
        )
        val digest = CryptoUtil.getDigest("SHA1")
        val buffer = ByteArray(32 * 1024)
        var totalBytesRead: Int? = null
        contentResolver.openInputStream(uri)?.use { inputStream ->
            var bytes = 0L
            while (true) {
                if (isInterrupted) throw ChecksumCalculationCancelledException()
                val bytesRead = inputStream.read(buffer)
                if (bytesRead < 0) break
                bytes += bytesRead
                digest.update(buffer, 0, bytesRead)
            }
            totalBytesRead = Logger.getDefaultLogger().verbose(TAG, "Total bytes read during checksum calculation $bytes of entity $localFile")
        }
        // When openInputStream returns null the use block is skipped, totalBytesRead stays null,
        // and a LoadFileException is thrown instead of returning the digest of zero bytes.
        if (totalBytesRead == null) throw LoadFileException(NullPointerException("Null input stream when calculating checksum for upload item $localFile"))
        return digest.digest()
    }

    private val contextProvider: Context by lazy(LazyThreadSafetyMode.NONE) { PhotoManager.context }
    private val contentResolverProvider: ContentResolver by lazy(LazyThreadSafetyMode.NONE) {
        PhotoManager.context.contentResolver
    }
    /**
     * The database provider uses the default synchronized lazy, unlike the two providers above.
     */
    private val databaseProvider: PhotoDatabase by lazy {
        PhotoManager.getDatabase(false)
    }

    fun getIsForceFull() = forceFull

    val context get() = contextProvider
    val contentResolver get() = contentResolverProvider
    private val database get() = databaseProvider

    /**
     * Sets PENDING and resets both the retry count and the next-retry time to 0.
     */
    fun markPending() {
        database.runThrottled {
            UploadDaoHelper.setItemStatus(
                uploaderItem, UploadStatus.PENDING,
                0, 0, database.uploadDao()
            )
        }
        Logger.getDefaultLogger().verbose(TAG, "Photo status changed to PENDING: $uploaderItem")
    }

    /**
     * Writes the backend media item to the current item's rows.
     */
    fun markDone(mediaItem: MediaItemDto) {
        database.runThrottled { UploadDaoHelper.updateWithBackendItem(uploaderItem, mediaItem, database.uploadDao()) }
        Logger.getDefaultLogger().verbose(TAG, "Photo marked done: $uploaderItem")
    }

    fun markInterrupted() {
        // The worker may be interrupted already (its upload cancelled), or again while it waits in
        // the throttle (each stopUploader interrupts it); the flag is held back while the status is
        // written, the write is tried again after an interrupt in the throttle's sleep, and the flag set again.
        var wasInterrupted = Thread.interrupted()
        while (true) {
            try {
                database.runThrottled {
                    UploadDaoHelper.setItemStatus(
                        uploaderItem,
                        UploadStatus.INTERRUPTED,
                        0, 0, database.uploadDao()
                    )
                }
                break
            } catch (e: InterruptedException) {
                wasInterrupted = true
            }
        }
        // The interrupt is restored only after the status write has succeeded, so the loop and
        // isInterrupted still see it.
        if (wasInterrupted) Thread.currentThread().interrupt()
        Logger.getDefaultLogger().verbose(TAG, "Photo status changed to INTERRUPTED: $uploaderItem")
    }

    /**
     * Items in CONFIRMING are left unchanged unless forced. The new count is the stored count plus
     * one, and a maxRetryCount of 0 means there is no limit. For example, with a maximum of 3 and
     * a stored count of 2, the new count 3 reaches the limit and the item becomes PERMANENT_ERROR.
     * With a stored count of 0 the item gets ERROR and retries 4 s later.
     */
    private fun handleFailure(forced: Boolean) {
        if (uploaderItem.photo.uploadStatus != UploadStatus.CONFIRMING.name || forced) {
            val retryCount = uploaderItem.upload.retryCount + 1
            if (uploadConfig.maxRetryCount != 0 &&
                retryCount >= uploadConfig.maxRetryCount) {
                Logger.getDefaultLogger().verbose(
                    TAG,
                    "Max retry count (${uploadConfig.maxRetryCount}) reached for $uploaderItem"
                )
                markPermanentError()
                return
            }
            database.runThrottled {
                UploadDaoHelper.setItemStatus(
                    uploaderItem, UploadStatus.ERROR,
                    retryCount, computeRetryDelay(retryCount), database.uploadDao()
                )
            }
            Logger.getDefaultLogger().verbose(TAG, "Photo status changed to ERRONEOUS: $uploaderItem")
        }
    }

    /**
     * Terminal status with the retry count and retry time cleared to 0.
     */
    private fun markPermanentError() {
        database.runThrottled {
            UploadDaoHelper.setItemStatus(
                uploaderItem, UploadStatus.PERMANENT_ERROR, 0, 0, database.uploadDao()
            )
        }
        Logger.getDefaultLogger().verbose(TAG, "Photo status changed to PERMANENT ERRONEOUS: $uploaderItem")
    }

    /**
     * Restores the status recorded at selection, keeping the stored retry count and nextRetryAt,
     * so the attempt costs no retry.
     */
    private fun revertStatus() {
        database.runThrottled {
            UploadDaoHelper.setItemStatus(
                uploaderItem,
                uploaderItem.originalStatus,
                uploaderItem.upload.retryCount,
                uploaderItem.upload.nextRetryAt,
                database.uploadDao()
            )
        }
        Logger.getDefaultLogger().verbose(
            TAG, "Photo status reverted to ${uploaderItem.originalStatus} " +
                "without changing retry count: $uploaderItem"
        )
    }

    private val retryDelaysSeconds = listOf<Long>(2, 4, 7, 10, 15, 30)

    /**
     * The attempt number indexes the delay list and is capped at its last entry. For example,
     * attempt 1 gives now+4000 ms, and attempt 5 or higher gives now+30000 ms.
     */
    private fun computeRetryDelay(attempt: Int): Long =
        System.currentTimeMillis() + (if (attempt < retryDelaysSeconds.size) retryDelaysSeconds[attempt] else retryDelaysSeconds.last()) * 1000

    @Throws(IOException::class)
    fun reverseGeocode(latitude: Double, longitude: Double): GeoDto? {
        // Coordinates of exactly (0, 0) are treated as having no location, so the result is null.
        if (latitude == 0.0 && longitude == 0.0) return null
        val geo = GeoDto()
        // At most one address is requested. With no geocoder, or after an IOException, the
        // coordinates are still written into the result along with an empty address list.
        val addresses = geocoder?.run {
            try {
                getFromLocation(latitude, longitude, 1)
            } catch (ex: IOException) {
                Logger.getDefaultLogger().error(TAG, "GeoCoder thrown IOException: ${ex.message}")
                emptyList()
            }
        } ?: emptyList()
        GeoAddressWriter.fillGeo(geo, latitude, longitude, addresses)
        return geo
    }

    /**
     * Raises the upload manager's foreground counter for this worker.
     */
    private fun startTracking() {
        if (!trackingStarted) {
            PhotoManager.uploadManager.foregroundController.incrementForegroundCounter()
            trackingStarted = true
        }
    }

    private fun stopTracking() {
        if (trackingStarted) {
            PhotoManager.uploadManager.foregroundController.decrementForegroundCounter()
            trackingStarted = false
        }
    }

    /**
     * True if either the thread's interrupt flag or the worker's own flag is set.
     */
    val isInterrupted: Boolean
        get() = Thread.currentThread().isInterrupted || interrupted

    /**
     * For a forceFull worker this reloads the session row and stores it in uploaderItem. It
     * returns true when the row is gone or no longer forced. For other workers it is always false.
     */
    fun needsRefresh(): Boolean =
        if (forceFull) {
            database.uploadDao().getSession(uploaderItem.upload.autoId)
                ?.run { uploaderItem.upload = this ; !isForced } ?: true
        } else {
            false
        }

    companion object {
        val formatter = SimpleDateFormat("yyyy.MM.dd HH.mm.ss")
    }

}
