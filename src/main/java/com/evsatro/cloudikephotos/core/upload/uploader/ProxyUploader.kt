/*
 * Uploads one local photo or video to a resumable upload endpoint, either starting a new upload or
 * continuing an interrupted one. handleItem picks the path from the item's original status. The
 * new-upload path creates a proxy upload id, saves it in the session, and PUTs the whole file with
 * base64 metadata. The resume path asks the server with HEAD for the offset, length and
 * confirmation, then PATCHes the remaining bytes. Both paths stream content through
 * FileRequestBody, which checks the worker's interrupt and refresh flags between chunks and
 * cancels calls on the shared client's dispatcher; results reach the worker through markDone or
 * markPending.
 */
package com.evsatro.cloudikephotos.core.upload.uploader

import android.content.ContentUris
import android.net.Uri
import android.util.Base64
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.upload.FatalAccessError
import com.evsatro.cloudikephotos.core.upload.FileModifiedException
import com.evsatro.cloudikephotos.core.upload.LoadFileException
import com.evsatro.cloudikephotos.core.upload.UploadCancelledException
import com.evsatro.cloudikephotos.core.upload.uploader.UploadItemHandler.UploaderItem
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.network.model.ModifyData
import com.evsatro.cloudikephotos.network.model.ObjectMetadata
import com.evsatro.cloudikephotos.util.FileInfo
import com.evsatro.cloudikephotos.util.withOriginalMediaUri
import com.evsatro.logging.Logger
import com.google.gson.Gson
import okhttp3.Dispatcher
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.HttpException
import java.io.IOException
import java.util.Date
import java.util.UUID

@Suppress("BlockingMethodInNonBlockingContext")
class ProxyUploader(private val proxyId: Int, private val uploaderWrapper: PhotoUploadWorker) :
    UploadItemHandler {
    /**
     * Both are set by handleItem, so every other method depends on handleItem having run first;
     * reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var logTag: String
    private lateinit var uploaderItem: UploaderItem

    /**
     * Must be set from outside before handleItem runs; buildUploadUrl substitutes the proxy upload
     * id for its "{upload_id}" placeholder.
     */
    lateinit var proxyUrlTemplate: String

    /**
     * One client serves both the Retrofit service and each FileRequestBody's dispatcher, so
     * cancelAll inside a body cancels the calls made through evsatroService.
     */
    private val httpClientWithoutLogger: OkHttpClient by lazy {
        PhotoManager.createHttpClientBuilder().build()
    }

    private val evsatroService by lazy {
        PhotoManager.createRetrofitBuilder()
            .client(httpClientWithoutLogger)
            .build()
            .create(PhotosApi::class.java)
    }

    override fun handleItem(item: UploaderItem) {
        // For example, proxy 3 with forceFull gives the tag "PhUploadProxy-3F-", and without it
        // "PhUploadProxy-3-".
        val forceMark = if (uploaderWrapper.forceFull) "F" else ""
        logTag = "PhUploadProxy-${proxyId}$forceMark-"
        uploaderItem = item

        // PENDING and ERROR start over with a new upload id; any other status tries to continue
        // from the stored proxyUploadId.
        when (item.originalStatus) {
            PhotoMasterEntity.UploadStatus.PENDING, PhotoMasterEntity.UploadStatus.ERROR -> {
                uploadFromBeginning()
            }
            else -> {
                resumeUpload()
            }
        }
    }

    private fun uploadFromBeginning() {
        val l = Logger.getDefaultLogger()
        l.verbose(logTag, "Uploading photo from beginning $uploaderItem")

        val file = FileInfo(uploaderItem.file.path)
        val fileSize = file.length

        // An unrecognised media type has no collection URI and fails the item with
        // FatalAccessError instead of retrying.
        val mediaColUri = LocalMediaTypeContainer.fromMediaType(uploaderItem.attr.mediaType)?.contentUri
            ?: throw FatalAccessError("Can't get Uri for $uploaderItem")
        val uri = ContentUris.withAppendedId(
            mediaColUri,
            uploaderItem.file.localId
        ).withOriginalMediaUri(uploaderWrapper.context)

        // A new id is created for each fresh attempt and saved before the request, so a later
        // resume can HEAD the same URL.
        uploaderItem.upload.proxyUploadId = UUID.randomUUID().toString()
        getPhotoDatabase().uploadDao().updateSession(uploaderItem.upload)

        l.verbose(logTag, "Proxy upload id: ${uploaderItem.upload.proxyUploadId}")

        // The MIME type is resolved in three steps: the stored mime type, then the content
        // resolver's type for the URI, then application/octet-stream.
        var mediaType = MediaType.parse(uploaderItem.attr.mimeType)
        if (mediaType == null) {
            l.warn(logTag,
                "Can not parse mime type: '${uploaderItem.attr.mimeType}'; trying to parse mime type from Uri: '$uri'")

            val contentType = uploaderWrapper.contentResolver.getType(uri)
            mediaType = contentType?.let { MediaType.parse(it) }
            if (mediaType == null) {
                l.warn(logTag,
                    "Failed to obtain content type from uploader item: '$uploaderItem'; using default 'application/octet-stream'")
                mediaType = MediaType.parse("application/octet-stream")
            }
        }
        val completePhotoUrl = buildUploadUrl()
        val uploadMetadata = buildUploadMetadata()
        val requestBody = FileRequestBody(uri,
            fileSize,
            0,
            mediaType,
            UploadProgressTracker(uploadedBytes = 0, totalBytes = fileSize),
            uploaderWrapper,
            httpClientWithoutLogger.dispatcher())

        // The size is compared with the recorded attribute size before any bytes are sent; an
        // empty or changed file throws FileModifiedException.
        if (fileSize == 0L || fileSize != uploaderItem.attr.size) {
            throw FileModifiedException("File size changed before upload. Actual size: $fileSize; Item: $uploaderItem")
        }

        val response = evsatroService.putResumablePhoto(completePhotoUrl,
            PhotoManager.token,
            uploadMetadata,
            requestBody).blockingGet()
        // A 204 success has no body to pass to markDone, so it is treated as a failure.
        if (response.code() == 204) {
            throw HttpException(response)
        }
        if (response.isSuccessful) {
            uploaderWrapper.markDone(response.body()!!)
        } else {
            throw HttpException(response)
        }
        l.verbose(logTag, "Photo upload done $uploaderItem")
        onUploadFinished()
    }

    private fun resumeUpload() {
        val l = Logger.getDefaultLogger()

        // Without an id the server-side upload cannot be addressed, so the item goes back to
        // PENDING and will restart from the beginning.
        if (uploaderItem.upload.proxyUploadId.isNullOrBlank()) {
            l.warn(logTag,
                "Photo had state INTERRUPTED, but does not have proxyUploadId. Marking it as PENDING. $uploaderItem")
            return uploaderWrapper.markPending()
        }

        l.verbose(logTag, "Continuing upload photo $uploaderItem")
        val file = FileInfo(uploaderItem.file.path)
        val completePhotoUrl = buildUploadUrl()

        val headResponse =
            evsatroService.headResumableUpload(completePhotoUrl, PhotoManager.token, "1.0.0")
                .blockingGet()
        // Only 200 and 201 continue; any other code, including other 2xx codes, is raised as
        // HttpException.
        if (headResponse.code() !in listOf(200, 201)) {
            l.warn(logTag, "Head response code: ${headResponse.code()}, throwing HttpException")
            throw HttpException(headResponse)
        }
        l.debug(logTag,
            "Head response code: ${headResponse.code()}, upload offset: ${headResponse.headers()["Upload-Offset"]}")

        // A missing Upload-Offset header sends the item back to PENDING; toLong throws
        // NumberFormatException if the header is not numeric.
        val uploadOffset = headResponse.headers()["Upload-Offset"]?.toLong() ?: run {
            l.warn(logTag, "Upload-offset not specified in head response for photo: $uploaderItem")
            return uploaderWrapper.markPending()
        }
        val uploadedFileLength = headResponse.headers()["Upload-Length"]?.toLong()
        // The server's recorded length must equal the current local length, otherwise the file is
        // treated as different and restarted.
        if (uploadedFileLength == null || uploadedFileLength != file.length) {
            l.warn(logTag,
                "Upload-length from head response is $uploadedFileLength not equal to file size ${file.length}. $uploaderItem")
            return uploaderWrapper.markPending()
        }
        // Only the presence of the header is checked, not its value; the media item then comes
        // from a follow-up GET.
        if (headResponse.headers()["Upload-Confirmed"] != null) {
            l.info(logTag, "Photo already confirmed. No uploading required. $uploaderItem")
            val response =
                evsatroService.getResumableUploadInfo(completePhotoUrl, PhotoManager.token, "1.0.0")
                    .blockingGet()
            return uploaderWrapper.markDone(response.clientData.mediaItem)
        }

        val mediaColUri = LocalMediaTypeContainer.fromMediaType(uploaderItem.attr.mediaType)?.contentUri
            ?: throw FatalAccessError("Can't get Uri for $uploaderItem")
        val uri = ContentUris.withAppendedId(
            mediaColUri,
            uploaderItem.file.localId
        ).withOriginalMediaUri(uploaderWrapper.context)

        // The body sends only the tail: for a 1000-byte file with offset 400, contentLength is 600
        // and the first 400 bytes are skipped.
        val requestBody = FileRequestBody(uri,
            file.length,
            uploadOffset,
            MediaType.parse("application/offset+octet-stream")!!,
            UploadProgressTracker(uploadedBytes = uploadOffset, totalBytes = file.length),
            uploaderWrapper,
            httpClientWithoutLogger.dispatcher())

        // The same guard as the fresh path, checked after the HEAD request and before the PATCH.
        if (file.length == 0L || file.length != uploaderItem.attr.size) {
            throw FileModifiedException("File size changed before upload. File: ${file.path}, size: ${file.length}; $uploaderItem")
        }

        val mediaItem = evsatroService.patchResumablePhoto(completePhotoUrl,
            PhotoManager.token,
            uploadOffset.toString(),
            "1.0.0",
            requestBody).blockingGet()

        uploaderWrapper.markDone(mediaItem)
        l.verbose(logTag, "Photo upload done $uploaderItem")

        onUploadFinished()
    }

    private fun onUploadFinished() {
    }

    /**
     * The !! throws if the id is null; the resume path checks for a null or blank id first, and
     * the fresh path sets it before calling this.
     */
    private fun buildUploadUrl(): String = proxyUrlTemplate.replace("{upload_id}", uploaderItem.upload.proxyUploadId!!)

    @Throws(IOException::class)
    private fun buildUploadMetadata(): String {
        val loc = uploaderWrapper.reverseGeocode(uploaderItem.attr.latitude, uploaderItem.attr.longitude)
        val modifyData = ModifyData(uploaderItem.file.path,
            uploaderItem.file.modifiedAt,
            uploaderItem.file.addedAt)
        val file = FileInfo(uploaderItem.file.path)

        val uploadName = "${PhotoUploadWorker.formatter.format(Date(uploaderItem.file.modifiedAt))}.${file.extension}"
        val objectMetadata = ObjectMetadata(uploadName,
            uploaderItem.attr.size,
            uploaderItem.attr.checksum,
            ObjectMetadata.MetadataMap(modifyData, loc),
            false)
        val jsonStr = Gson().toJson(objectMetadata)
        val bytes = jsonStr.toByteArray(Charsets.UTF_8)

        return "b64:" + Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    private fun getPhotoDatabase(): PhotoDatabase = PhotoManager.getDatabase(false)

    /**
     * Counts bytes sent, starting from the resume offset, so it reflects the position within the
     * whole file.
     */
    private inner class UploadProgressTracker(private var uploadedBytes: Long, private val totalBytes: Long) :
        FileRequestBody.ProgressListener {

        override fun onBytesWritten(bytesWritten: Int) {
            uploadedBytes += bytesWritten
        }
    }

    /**
     * Streams the item's content from the content resolver, starting at offset, in chunks. It
     * aborts with UploadCancelledException when the worker is interrupted or needs a refresh, and
     * turns read failures into LoadFileException.
     */
    class FileRequestBody(
        private val itemUri: Uri,
        private val totalSize: Long,
        private val offset: Long,
        private val mediaType: MediaType?,
        private val progressListener: ProgressListener,
        private val uploaderWrapper: PhotoUploadWorker,
        private val httpClientDispatcher: Dispatcher,
    ) : RequestBody() {
        override fun contentType() = mediaType

        override fun contentLength(): Long = totalSize - offset

        /**
         * Set only after a writeTo call completes; once true, a later writeTo on the same body no
         * longer reports progress.
         */
        private var finished = false

        /**
         * A 200 KiB buffer reused for every chunk; each read overwrites it, and only bytesRead
         * bytes are written.
         */
        private val buffer = ByteArray(204800)

        override fun writeTo(sink: BufferedSink) {
            // A null stream means the content could not be opened, which raises LoadFileException.
            uploaderWrapper.contentResolver.openInputStream(itemUri)?.use { iStream ->
                var skipped: Long = 0

                // skip may return fewer bytes than asked, so the loop repeats until the whole
                // offset has been skipped.
                while (skipped < offset) {
                    try {
                        skipped += iStream.skip(offset - skipped)
                    } catch (e: IOException) {
                        throw LoadFileException(e)
                    }
                }

                var bytesRead: Int

                // This local flag shadows the field; it turns false only when cancellation is
                // noticed before a chunk is written.
                var finished = true
                while (true) {
                    bytesRead = try {
                        iStream.read(buffer)
                    } catch (e: IOException) {
                        throw LoadFileException(e)
                    }
                    if (bytesRead < 0) {
                        break
                    }

                    // Cancel upload if flag is set
                    if (uploaderWrapper.isInterrupted || uploaderWrapper.needsRefresh()) {
                        // Leaving the loop here lets the check after the loop cancel the
                        // dispatcher and throw.
                        finished = false
                        break
                    }

                    sink.write(buffer, 0, bytesRead)

                    // Check supplier flags again to cancel upload while buffered writer is flushing
                    if (uploaderWrapper.isInterrupted || uploaderWrapper.needsRefresh()) {
                        // The chunk may still be buffered, so the upload is cancelled before
                        // flushing sends it.
                        this.httpClientDispatcher.cancelAll()

                        throw UploadCancelledException()
                    }

                    // Flushing pushes the chunk to the network and can block, so the flags are
                    // checked again afterwards.
                    sink.flush()

                    if (uploaderWrapper.isInterrupted || uploaderWrapper.needsRefresh()) {
                        this.httpClientDispatcher.cancelAll()

                        throw UploadCancelledException()
                    }

                    // The field, not the local flag, decides this: progress is reported only on
                    // the first complete write.
                    if (!this.finished) {
                        progressListener.onBytesWritten(bytesRead)
                    }
                }

                // Reached after a break caused by cancellation; a normal end of stream leaves the
                // flag true.
                if (!finished) {
                    this.httpClientDispatcher.cancelAll()

                    throw UploadCancelledException()
                }
            } ?: throw LoadFileException("Error opening input stream for upload item ${uploaderWrapper.uploaderItem}")
            // Runs after the use block closes the stream, and only when no exception was thrown.
            this.finished = true
        }

        /**
         * Called once per chunk with the number of bytes written to the sink.
         */
        interface ProgressListener {
            fun onBytesWritten(bytesWritten: Int)
        }

        companion object Factory
    }

    companion object
}
