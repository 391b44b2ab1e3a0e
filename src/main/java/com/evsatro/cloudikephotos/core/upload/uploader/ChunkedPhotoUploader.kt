/*
 * Uploads one local photo to the server in parts of at most 5 MiB. handleItem creates a storage
 * object, treating a 409 conflict as already uploaded, and then uploadStorageObject walks the file
 * part by part. For each part, uploadPart asks the server for an upload link, readChunk copies the
 * bytes into the shared chunkBuffer, and a ChunkedRequestBody streams them while a
 * ProgressObserver disposes the stream once the worker needs a refresh or is interrupted. After
 * the last part, an "add_items" photo operation is posted, its id is stored in the upload session,
 * and awaitOperationDone polls it. Per-item state (uploaderItem, TAG, resumeIndex, chunkBuffer)
 * lives on the instance, so calls to handleItem on one instance must not overlap.
 */
package com.evsatro.cloudikephotos.core.upload.uploader

import android.content.ContentUris
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.upload.FatalAccessError
import com.evsatro.cloudikephotos.core.upload.LoadFileException
import com.evsatro.cloudikephotos.core.upload.UploadCancelledException
import com.evsatro.cloudikephotos.core.upload.uploader.UploadItemHandler.UploaderItem
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.ClientDataDto
import com.evsatro.cloudikephotos.remote.dto.ConflictErrorResponse
import com.evsatro.cloudikephotos.remote.dto.GeoDto
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationCreateReq
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.remote.dto.StorageObjCreateReq
import com.evsatro.cloudikephotos.remote.dto.StorageObjCreateResp
import com.evsatro.cloudikephotos.remote.dto.extractItemIds
import com.evsatro.cloudikephotos.util.FileInfo
import com.evsatro.cloudikephotos.util.withOriginalMediaUri
import com.evsatro.logging.Logger
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.Objects
import kotlin.math.min
import okhttp3.Dispatcher
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import retrofit2.HttpException

class ChunkedPhotoUploader(
    private val uploaderId: Int,
    private val uploaderWrapper: PhotoUploadWorker
) : UploadItemHandler {

    /**
     * Rebuilt at the start of every handleItem call, so reading it before the first item throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var TAG: String


    // input parameters

    private lateinit var uploaderItem: UploaderItem

    /**
     * Set to the first part's size by the ProgressObserver initializer and reset to 0 by
     * onComplete and at the start of each item; the initializer is its only reader, and only to
     * decide whether to overwrite it.
     */
    private var resumeIndex = 0

    private val httpClient: OkHttpClient by lazy { PhotoManager.createHttpClientBuilder().build() }

    /**
     * Part bytes are sent through this client, and ChunkedRequestBody cancels calls on its
     * dispatcher when an upload is disposed.
     */
    private val httpClientWithoutLogger: OkHttpClient by lazy { PhotoManager.createHttpClientBuilder().build() }

    /**
     * Metadata calls (create storage, part links, operations, photo lookup) go through this
     * Retrofit service backed by httpClient.
     */
    private val evsatroService: PhotosApi by lazy {
        PhotoManager.createRetrofitBuilder()
            .client(httpClient)
            .build()
            .create(PhotosApi::class.java)
    }

    /**
     * One 5 MiB array is reused for every part of every item; readChunk fills it from index 0 and
     * createRequestBody sends it from offset 0, and the NONE lazy mode assumes a single thread
     * touches it.
     */
    private val chunkBuffer: ByteArray by lazy(LazyThreadSafetyMode.NONE) { ByteArray(DEFAULT_PART_SIZE) }


    /* region Constants */

    companion object {

        /** Default part size [bytes] */
        const val DEFAULT_PART_SIZE: Int = 1024 * 1024 * 5


    }

    /* endregion */


    /*
    * Main process
    ********************************************************************************/

    @Throws(IOException::class)
    override fun handleItem(item: UploaderItem) {
        // For example, uploaderId 3 with forceFull set gives "PhUploadOld-3F-".
        TAG = "PhUploadOld-$uploaderId${if (uploaderWrapper.forceFull) "F" else ""}-"
        this.uploaderItem = item
        Logger.getDefaultLogger().verbose(TAG, "Start uploading item $uploaderItem")
        // reset completed parts status
        resumeIndex = 0
        // The geocode result may be null; it is passed through to the create request as is.
        val geo = uploaderWrapper.reverseGeocode(
            uploaderItem.attr.latitude,
            uploaderItem.attr.longitude
        )
        // check interrupt
        if (needsRefresh() || isInterrupted()) {
            throw UploadCancelledException()
        }
        // build request
        val req = buildCreateRequest(geo)
        // The raw Response is kept so that a 409 can be told apart from other failures before any
        // body is parsed.
        val resp = evsatroService.createStorage(
            PhotoManager.token,
            getUserId(),
            req
        ).blockingGet()
        // check interrupt
        if (needsRefresh() || isInterrupted()) {
            throw UploadCancelledException()
        }
        // process conflict
        if (resp.code() == 409) {
            // A 409 body names a file the server already has; that server photo is marked done and
            // no bytes are sent.
            val gson = Gson()
            val errorBodyString = resp.errorBody()?.string()
            Logger.getDefaultLogger().verbose(TAG, "Server returned 409 conflict for $uploaderItem; error response body: $errorBodyString")
            val errorBody = gson.fromJson(
                errorBodyString,
                ConflictErrorResponse::class.java
            )
            val conflictFile = errorBody.file
            uploaderWrapper.markDone(conflictFile.photo)
            return
        }
        // check response
        if (!resp.isSuccessful) {
            throw HttpException(resp)
        }
        // convert response item to object
        val gson = Gson()
        // The id and the self link of this response are what the part uploads and the final
        // operation refer to.
        val storageObjResp = gson.fromJson(
            resp.body()?.string(),
            StorageObjCreateResp::class.java
        )
        // upload photo
        uploadStorageObject(storageObjResp)
    }

    @Throws(IOException::class, UploadCancelledException::class)
    private fun uploadStorageObject(createResp: StorageObjCreateResp) {
        var partNum = 0 // part number for building part URL
        // The size comes from the file path, while the bytes themselves are later read through a
        // content URI.
        val fileSize = FileInfo(uploaderItem.file.path).length
        var partSize = fileSize
        // For a 12 MiB file, partSize goes 12, 7, 2, then -3 MiB, giving parts at offsets 0, 5 and
        // 10 MiB with sizes 5, 5 and 2 MiB; an empty file skips the loop and goes straight to the
        // operation.
        while (partSize > 0) {
            val currentPartSize = min(partSize, DEFAULT_PART_SIZE.toLong())
            val partDesc = FilePartDescriptor(partNum, partNum * DEFAULT_PART_SIZE.toLong(), currentPartSize.toInt(), fileSize)
            try {
                // upload this part
                uploadPart(createResp.id, partDesc)
            } catch (e: UploadCancelledException) {
                // A cancellation raised inside a part returns quietly, so no operation is posted,
                // whereas a cancellation noticed after a part throws to the caller.
                return
            } catch (e: IOException) {
                // Part upload failed
                // pass to upper level
                throw e
            }
            // check interrupt
            if (needsRefresh() || isInterrupted()) {
                throw UploadCancelledException()
            }
            // get next part
            partNum++
            partSize -= DEFAULT_PART_SIZE.toLong()
        }
        // finalize file creating via Photo Operations API
        val items = listOf(createResp.links.self.href)
        // The upload is finalized by asking the server to add the storage object, by its self
        // link, as a photo item.
        val operationReq = PhotoOperationCreateReq("add_items", items, "storage_object")
        val operation = evsatroService.postPhotoOperations(PhotoManager.token, getUserId(), operationReq)
            .blockingGet()
        // The operation id is persisted before polling because awaitOperationDone reads it back
        // with a non-null assertion.
        uploaderItem.upload.operationId = operation.id
        photoDatabase.uploadDao().updateSession(uploaderItem.upload)
        Logger.getDefaultLogger().verbose(TAG, "Operation received $operation")

        if (needsRefresh() || isInterrupted()) {
            throw UploadCancelledException()
        }

        // wait for operation complete
        awaitOperationDone()

    }

    /**
     * Upload part of storage for this item.
     * @param partDesc file part descriptor
     */
    @Throws(IOException::class, UploadCancelledException::class)
    private fun uploadPart(itemId: String, partDesc: FilePartDescriptor) {
        // get part info
        val part = evsatroService.getStoragePart(
            PhotoManager.token,
            getUserId(),
            itemId, (partDesc.partNum + 1).toString()
        ).blockingGet()
        // check interrupt
        if (needsRefresh() || isInterrupted()) {
            throw UploadCancelledException()
        }
        // prepare content
        val partChunkSize = readChunk(partDesc)


        // check interrupt
        if (needsRefresh() || isInterrupted()) {
            throw UploadCancelledException()
        }

        // build request
        val contentType = part.uploadLink.headers
            ?.get("Content-Type")

        // The upload link's Content-Type header, if any, also becomes the body's media type;
        // otherwise the body has none.
        val contentTypeMedia = if (contentType != null) MediaType.parse(contentType) else null

        // A new observer is made for each part, so an error recorded for one part does not carry
        // over to the next.
        val progressObserver = ProgressObserver(fileSize = partDesc.fileSize, size = partChunkSize, partNum = partDesc.partNum)


        val body = createRequestBody(
            mediaType = contentTypeMedia,
            content = chunkBuffer,
            offset = 0,
            length = partChunkSize,
            observer = progressObserver
        )

        // Uppercasing with Locale.ROOT keeps the HTTP method name independent of the device
        // locale's case rules.
        val requestBuilder = Request.Builder()
            .url(part.uploadLink.url)
            .method(part.uploadLink.method.uppercase(Locale.ROOT), body)

        // Every header the server supplied with the upload link is copied onto the request,
        // including Content-Type.
        if (part.uploadLink.headers != null) {
            for (key in part.uploadLink.headers!!.keys) {
                val value = part.uploadLink.headers!![key]
                if (value != null) {
                    requestBuilder.header(key, value)
                }
            }
        }

        val request = requestBuilder.build()

        var response: Response? = null
        val startTime = System.currentTimeMillis()
        try {
            Logger.getDefaultLogger().verbose(TAG, "Part upload started")
            response = httpClientWithoutLogger.newCall(request).execute()
            Logger.getDefaultLogger().verbose(TAG, "Part upload finished (time taken: ${System.currentTimeMillis() - startTime})")
            // A non-2xx status becomes an IOException, and even on success any error the body
            // recorded while writing is rethrown by checkPartError.
            if (!response!!.isSuccessful) throw IOException("Unexpected code $response")
            checkPartError(progressObserver)
            // done successfully
            Logger.getDefaultLogger().verbose(TAG, "Part uploaded successfully")
            response.body()?.let { responseBody -> Logger.getDefaultLogger().verbose(TAG, responseBody.string()) }
        } catch (e: IOException) {
            Logger.getDefaultLogger().warn(TAG, "Part upload failed (time taken: ${System.currentTimeMillis() - startTime}); ${e.message}")
            // Any error recorded by the body takes precedence over e, which is rethrown only when
            // the body recorded nothing.
            checkPartError(progressObserver)
            throw e
        } finally {
            // Closing the response releases its connection whether the part succeeded or failed.
            response?.close()
        }
    }

    /**
     * The name is the taken-at time formatted by PhotoUploadWorker.formatter, a dot, and the
     * file's extension; size and checksum are taken from the stored attributes rather than
     * recomputed.
     */
    private fun buildCreateRequest(geo: GeoDto?): StorageObjCreateReq {
        val fileInfo = FileInfo(uploaderItem.file.path)
        val name = StringBuilder()
            .append(PhotoUploadWorker.formatter.format(Date(uploaderItem.file.takenAt)))
            .append('.')
            .append(fileInfo.extension)
            .toString()
        val size = uploaderItem.attr.size
        val checksum = uploaderItem.attr.checksum
        val clientData = ClientDataDto(
            uploaderItem.file.path,
            uploaderItem.file.takenAt,
            uploaderItem.file.modifiedAt
        )
        return StorageObjCreateReq(true, name, size, checksum, clientData, geo, false)
    }

    /**
     * Reads the given part of the local file into the chunk buffer.
     * @return number of bytes read
     */
    @Throws(LoadFileException::class, FatalAccessError::class, FileNotFoundException::class)
    private fun readChunk(partDesc: FilePartDescriptor): Int {
        // An unknown media type has no content URI to read from, which is treated as fatal instead
        // of retryable.
        val mtc = LocalMediaTypeContainer.fromMediaType(uploaderItem.attr.mediaType)
            ?: throw FatalAccessError("Can't get Uri for $uploaderItem")
        val contentUri = ContentUris.withAppendedId(mtc.contentUri, uploaderItem.file.localId)
        val uri = contentUri.withOriginalMediaUri(uploaderWrapper.context)
        // A fresh stream is opened for every part, so each part skips from the start of the file
        // to its own offset.
        val stream = uploaderWrapper.contentResolver.openInputStream(uri)
            ?: throw LoadFileException("Error opening input stream for upload item $uploaderItem")
        return stream.use { input ->
            var skipped = 0L
            try {
                // move to the part offset
                while (skipped < partDesc.offset) {
                    // skip may move fewer bytes than asked, so it is repeated until the part
                    // offset is reached.
                    skipped += input.skip(partDesc.offset - skipped)
                }
                // The count of bytes read here becomes the request's content length. It is
                // smaller than partDesc.size only when the stream ends early.
                var total = 0
                while (total < partDesc.size) {
                    // Reads fill the buffer from index 0 and short reads accumulate until the part
                    // size or the end of the stream.
                    val n = input.read(chunkBuffer, total, partDesc.size - total)
                    if (n < 0) break
                    total += n
                }
                total
            } catch (e: IOException) {
                // Read failures are wrapped as LoadFileException so that they differ from network
                // IOExceptions.
                throw LoadFileException(e)
            }
        }
    }

    @Throws(IOException::class)
    private fun awaitOperationDone() {
        var operation: PhotoOperationDto
        do {
            operation = evsatroService.getOperation(
                PhotoManager.token,
                getUserId(),
                uploaderItem.upload.operationId!!
            ).blockingGet()
            // Polls once a second until the operation reports a result: 200 finishes the item, any
            // other status fails it. Only needsRefresh ends the wait early, and the thread's
            // interrupt flag is not checked here.
            if (operation.result?.status == 200) {
                // Only the first returned item id is fetched, with retries, and handed to
                // markDone.
                val itemIds = operation.extractItemIds()
                if (itemIds.isNotEmpty()) {
                    val photo = evsatroService.getPhotoItem(PhotoManager.token, getUserId(), itemIds[0])
                        .withRetry().blockingGet()
                    uploaderWrapper.markDone(photo)
                    Logger.getDefaultLogger().verbose(TAG, "Photo upload done $uploaderItem")
                    onUploadDone()
                } else {
                    Logger.getDefaultLogger().error(
                        TAG,
                        "Received operation for photo: $uploaderItem, operation: $operation, but it does not contain any item ids; mark photo done without backend information."
                    )
                    // Without an item id there is nothing to fetch, so only the local record is
                    // set to DONE.
                    uploaderItem.photo.uploadStatus = PhotoMasterEntity.UploadStatus.DONE.name
                    photoDatabase.photoMasterDao().updateMaster(uploaderItem.photo)
                }
                return
            }
            // A present result whose status is not 200 fails the item.
            operation.result?.let { throw IOException("Operation failed: $operation") }
            if (needsRefresh()) {
                Logger.getDefaultLogger().warn(
                    TAG,
                    "Uploader interrupted while waiting operation to complete. Mark photo done without backend information. Photo: $uploaderItem, operation: $operation"
                )
                uploaderItem.photo.uploadStatus = PhotoMasterEntity.UploadStatus.DONE.name
                photoDatabase.photoMasterDao().updateMaster(uploaderItem.photo)
                return
            }
            try {
                Logger.getDefaultLogger().verbose(TAG, "Waiting for operation complete for $uploaderItem")
                Logger.getDefaultLogger().debug(TAG, "Sleeping for 1000 millis")
                Thread.sleep(1000L)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored and the method returns without touching the
                // photo's status.
                Thread.currentThread().interrupt()
                return
            }
        } while (!needsRefresh())
        Logger.getDefaultLogger().warn(
            TAG,
            "Uploader interrupted while waiting operation to complete. Mark photo done without backend information. Photo: $uploaderItem, operation: $operation"
        )
        uploaderItem.photo.uploadStatus = PhotoMasterEntity.UploadStatus.DONE.name
        photoDatabase.photoMasterDao().updateMaster(uploaderItem.photo)
    }

    private fun createRequestBody(
        mediaType: MediaType?,
        content: ByteArray,
        offset: Int,
        length: Int,
        observer: Observer<Int>
    ): RequestBody {
        Objects.requireNonNull(content, "content == null")
        // The dispatcher is handed to the body so that a disposed upload can cancel the calls
        // running on this client.
        val dispatcher = httpClientWithoutLogger.dispatcher()
        return ChunkedRequestBody(mediaType, content, offset, length, observer, dispatcher)
    }

    @Throws(IOException::class, UploadCancelledException::class)
    private fun checkPartError(progressObserver: ProgressObserver) {
        // Errors are checked in order: an UploadCancelledException or IOException is rethrown as
        // it is, anything else is wrapped in an IOException, and no error returns normally.
        val error = progressObserver.error
        if (error != null && error is UploadCancelledException) {
            Logger.getDefaultLogger().verbose(TAG, "UploadCancelledException detected")
            throw error
        }
        if (error != null && error is IOException) {
            Logger.getDefaultLogger().verbose(TAG, "Upload error detected: ${error.javaClass.simpleName}")
            throw error
        }
        if (error != null) {
            Logger.getDefaultLogger().verbose(TAG, "Upload error detected: ${error.javaClass.simpleName}")
            throw IOException(error)
        }
    }

    private fun needsRefresh(): Boolean {
        return uploaderWrapper.needsRefresh()
    }

    private fun isInterrupted(): Boolean {
        return uploaderWrapper.isInterrupted
    }

    private fun getUserId(): String {
        return PhotoManager.getUserOrFamilyId(false)
    }

    /**
     * The database is looked up on every access instead of being cached in a field.
     */
    private val photoDatabase: PhotoDatabase
        get() = PhotoManager.getDatabase(false)

    private fun onUploadDone() {}



    /*
    * Inner classes
    ********************************************************************************/

    /**
     * Part descriptor for file parting.
     * @property partNum part order number (starting from 0)
     * @property offset file offset bytes
     * @property size part size in bytes (max = DEFAULT_PART_SIZE)
     * @property fileSize whole file size in bytes
     */
    private data class FilePartDescriptor(
        val partNum: Int,
        val offset: Long,
        val size: Int,
        val fileSize: Long
    )

    /**
     * Observer for chunk upload.
     * Disposes the upload when the uploader is paused or interrupted and keeps the upload error.
     */
    private inner class ProgressObserver(
        private val fileSize: Long,
        size: Int,
        private val partNum: Int
    ) : Observer<Int> {

        /**
         * Set only through onError; the initializer clears it and the body's writeTo is its only
         * source.
         */
        var error: Throwable?
            private set

        private var disposable: Disposable? = null

        // stop the upload when the uploader is paused or interrupted
        fun onChunkProgress(progress: Int) {
            if (needsRefresh() || isInterrupted()) {
                // The disposable is the serialized wrapper passed through onSubscribe, which
                // writeTo calls before the first onNext, so it is set by then.
                disposable!!.dispose()
            }
        }

        override fun onSubscribe(d: Disposable) {
            disposable = d
        }

        override fun onNext(value: Int) {
            onChunkProgress(value)
        }

        override fun onError(e: Throwable) {
            error = e
        }

        /**
         * A fully written part resets resumeIndex so that the next part's observer records its own
         * size.
         */
        override fun onComplete() {
            // reset completed parts status
            resumeIndex = 0
        }

        init {
            error = null
            // Only the first observer after a reset stores its size; later ones leave the value
            // alone.
            if (resumeIndex == 0) {
                resumeIndex = size
            }
        }
    }

    /**
     * Writes content from offset to offset + length in 50 KiB slices, flushing each one and
     * reporting the bytes written so far, so that progress and cancellation are checked between
     * slices.
     */
    private class ChunkedRequestBody(
        private val mediaType: MediaType?,
        private val content: ByteArray,
        private val offset: Int,
        private val length: Int,
        observer: Observer<Int>,
        private val httpClientDispatcher: Dispatcher
    ) : RequestBody() {
        /**
         * Wrapping the observer serializes its calls, and its disposed state reflects a dispose
         * made from the observer.
         */
        private val progressSubject: io.reactivex.observers.SerializedObserver<Int>
        private var disposable: Disposable? = null

        override fun contentType(): MediaType? {
            return mediaType
        }

        @Throws(IOException::class)
        override fun contentLength(): Long {
            return length.toLong()
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            var currentOffset = 0
            // onSubscribe happens once per body, even if writeTo runs again, and each run starts
            // again from byte 0.
            if (disposable == null) {
                disposable = Disposables.empty()
                progressSubject.onSubscribe(disposable!!)
            }
            try {
                while (currentOffset < length) {
                    // For 5,242,880 bytes there are 103 slices: 102 of 51,200 bytes and a last one
                    // of 20,480, reporting 51,200, 102,400 and so on up to 5,242,880.
                    val sliceSize = min(length - currentOffset, CHUNK_SIZE)
                    sink.write(content, offset + currentOffset, sliceSize)
                    sink.flush()
                    if (progressSubject.isDisposed) {
                        // upload was cancelled by the observer
                        httpClientDispatcher.cancelAll()
                        return
                    } else {
                        progressSubject.onNext(currentOffset + sliceSize)
                    }
                    currentOffset += CHUNK_SIZE
                }
                if (!progressSubject.isDisposed) {
                    progressSubject.onComplete()
                }
            } catch (e: IOException) {
                if (!progressSubject.isDisposed) {
                    // The IOException goes to the observer rather than being thrown, and
                    // uploadPart picks it up through checkPartError.
                    progressSubject.onError(e)
                }
            }
        }

        companion object {
            private const val CHUNK_SIZE = 50 * 1024
        }

        init {
            progressSubject = io.reactivex.observers.SerializedObserver(observer)
        }
    }

}
