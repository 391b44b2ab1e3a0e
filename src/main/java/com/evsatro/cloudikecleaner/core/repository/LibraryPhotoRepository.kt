/*
 * Finds media that exist both as local files and as backend copies, and deletes local media
 * through the content resolver. fetch starts a backend scan followed by a local gallery scan, then
 * polls a shared flag until the Rx chain completes or fails. It then reads all file rows and photo
 * rows in pages of 500 at the same time and merges them into nodes keyed by attribute primary key.
 * Only nodes that have both local files and backend entries are returned.
 */
package com.evsatro.cloudikecleaner.core.repository

import android.content.Context
import com.evsatro.cloudikecleaner.core.data.dto.BackendPhotoDto
import com.evsatro.cloudikecleaner.core.data.dto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.core.data.dto.MediaNodeDto
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.core.data.types.MediaType
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import com.evsatro.cloudikecleaner.utils.isFatalError
import com.evsatro.cloudikecleaner.utils.mapError
import com.evsatro.cloudikecleaner.utils.preferences.MediaUriProvider
import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerFileAndAttr
import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerPhotoAndAttr
import com.evsatro.cloudikephotos.core.PhotoManager
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlin.coroutines.coroutineContext

class LibraryPhotoRepository @Inject constructor(
    private val logger: Logger,
    private val context: Context,
    private val uriHelper: MediaUriProvider
) : ContentRepository<List<MediaNodeDto>, LocalMediaFileDto, DeleteStatus> {

    companion object {
        private const val LOG_TAG = "LibPhotoRepo"
        /**
         * Polling interval for fetch, so a finished scan is noticed within about 100 ms.
         */
        private const val SLEEP_TIME_IN_MILLIS_FOR_CHECK_CONDITION = 100L
    }

    override suspend fun fetch(): List<MediaNodeDto> {
        // Both subscription callbacks clear this flag, and the polling loop below reads it; it is
        // atomic because those callbacks run on the Rx side rather than in this coroutine.
        val isPhotoLibWorking = AtomicBoolean(true)
        var disposable: Disposable? = null
        var fetchTime = 0L
        try {
            logger.debug(LOG_TAG, "Start fetch.")
            val startTime = System.currentTimeMillis()
            // With andThen the local gallery scan starts only after the backend scan completes; an
            // error in either one skips the rest and reaches handleLoadError.
            disposable = PhotoManager.timeline.scanBackend(false)
                .andThen(PhotoManager.timeline.scanLocalGallery())
                .subscribe({ markLoadingFinished(isPhotoLibWorking) }, { handleLoadError(isPhotoLibWorking, it) })
            // Poll until the library loading completes or fails
            while (coroutineContext.isActive && isPhotoLibWorking.get()) delay(SLEEP_TIME_IN_MILLIS_FOR_CHECK_CONDITION)
            // Stays 0 if delay throws on cancellation, so the finally log then reports 0 ms.
            fetchTime = System.currentTimeMillis() - startTime
        } finally {
            logger.info(LOG_TAG, "Finally fetch. Time millis - $fetchTime")
            // On cancellation delay throws, and this disposal stops the scan before the exception
            // propagates.
            disposable?.dispose()
        }

        // Reached after success or a non-fatal failure, so a failed scan still yields nodes from
        // whatever rows are already stored.
        return fetchPhotoNodes()
    }

    private fun markLoadingFinished(isPhotoLibWorking: AtomicBoolean) {
        isPhotoLibWorking.set(false)
        logger.debug(LOG_TAG, "Loading of backend and local is finished")
    }

    /**
     * Non-fatal errors end polling just as success does; fatal ones are logged and rethrown before
     * the flag is touched.
     */
    private fun handleLoadError(isPhotoLibWorking: AtomicBoolean, throwable: Throwable) {
        val e = throwable.mapError()
        if (e.isFatalError()) {
            logger.error(LOG_TAG, "Critical exception!", e)
            throw e
        }
        isPhotoLibWorking.set(false)
        logger.error(LOG_TAG, "Loading of backend and local failed!", e)
    }

    /**
     * Returns SUCCESS if at least one row was deleted, ERROR if the resolver threw, and UNKNOWN if
     * it deleted zero rows without throwing.
     */
    override suspend fun delete(content: LocalMediaFileDto): DeleteStatus {
        val uri = when (content.mediaType) {
            MediaType.PHOTO -> uriHelper.getImageUri(content.localId)
            MediaType.VIDEO -> uriHelper.getVideoUri(content.localId)
        }
        var error: Throwable? = null
        val isSuccess = try {
            context.contentResolver.delete(uri, null, null) > 0
        } catch (e: Throwable) {
            error = e
            logger.error(LOG_TAG, "Catch exception during removal $content!", e)
            false
        }
        return when {
            isSuccess -> DeleteStatus.SUCCESS
            error != null -> DeleteStatus.ERROR
            else -> DeleteStatus.UNKNOWN
        }
    }

    private suspend fun fetchPhotoNodes(): List<MediaNodeDto> = coroutineScope {
        val result = mutableMapOf<Long, MediaNodeDto>()

        var photos = emptyList<CleanerFileAndAttr>()
        var videos = emptyList<CleanerPhotoAndAttr>()

        // Each load writes only its own variable, and both are read only after awaitAll returns.
        awaitAll(
            async { photos = loadAllPhotos(this@coroutineScope) },
            async { videos = loadAllVideos(this@coroutineScope) }
        )

        // Order matters: file rows create nodes, and photo rows only extend nodes that already
        // exist, so swapping these calls would attach no backend entries.
        addNodesWithFiles(photos, result)
        updateNodesWithPhotos(videos, result)

        result.values.filter { it.files.isNotEmpty() && it.backendFiles.isNotEmpty() }
    }

    private suspend fun addNodesWithFiles(
        list: List<CleanerFileAndAttr>,
        map: MutableMap<Long, MediaNodeDto>
    ) {
        for (f in list) {
            yield()
            // Rows whose media type string is not recognised are skipped.
            val type = MediaType.Converter.fromString(f.mediaType) ?: continue
            var fileName = ""
            var fileSize = 0L
            var filePath: String? = null
            // A row without a path is kept with an empty name, size 0 and a null path; a row whose
            // path names a missing file is dropped.
            var isFileExists = true
            f.filePath?.also {
                val file = File(it)
                isFileExists = file.exists()
                fileName = file.name
                fileSize = file.length()
                filePath = file.absolutePath
            }
            if (isFileExists) {
                val node = createMediaFile(type, f, filePath, fileName, fileSize).let { file ->
                    map[f.attrPrimaryKey]?.apply {
                        // A list starts immutable, becomes mutable on the second add, and is
                        // appended in place from then on; for three rows sharing one key: [a],
                        // then [a, b], then [a, b, c].
                        files = when {
                            files.isEmpty() -> listOf(file)
                            files.size == 1 -> mutableListOf(files[0], file)
                            else -> {
                                (files as MutableCollection<LocalMediaFileDto>).add(file)
                                files
                            }
                        }
                    } ?: createMediaNode(type, f, file)
                }
                // A null node means createMediaNode failed, so the row is not stored.
                node?.also { map[it.primaryKey] = it }
            }
        }
    }

    private suspend fun updateNodesWithPhotos(
        list: List<CleanerPhotoAndAttr>,
        map: MutableMap<Long, MediaNodeDto>
    ) {
        for (f in list) {
            yield()
            val file = BackendPhotoDto(f.photoPrimaryKey, f.backendId, null)
            // Photo rows whose attribute key has no node from the file rows are ignored; the list
            // grows in the same way as in addNodesWithFiles.
            map[f.attrPrimaryKey]?.apply {
                backendFiles = when {
                    backendFiles.isEmpty() -> listOf(file)
                    backendFiles.size == 1 -> mutableListOf(backendFiles[0], file)
                    else -> {
                        (backendFiles as MutableCollection<BackendPhotoDto>).add(file)
                        backendFiles
                    }
                }
            }
        }
    }

    private fun createMediaFile(
        type: MediaType,
        file: CleanerFileAndAttr,
        filePath: String?,
        fileName: String,
        fileSize: Long
    ) = LocalMediaFileDto(
        primaryKey = file.filePrimaryKey,
        localId = file.localId,
        path = filePath ?: file.filePath,
        name = fileName,
        size = fileSize,
        mediaType = type
    )

    /**
     * Any NullPointerException thrown while building the node yields null instead of propagating.
     */
    private fun createMediaNode(
        type: MediaType,
        file: CleanerFileAndAttr,
        mediaFile: LocalMediaFileDto
    ) = try {
        MediaNodeDto(
            file.attrPrimaryKey,
            type,
            file.checksum,
            file.size,
            listOf(),
            listOf(mediaFile)
        )
    } catch (e: NullPointerException) {
        null
    }

    /**
     * Reads pages of 500 at offset step * 500, so the third page starts at 1000. It stops at the
     * first empty page or when the scope is no longer active, so a final partial page still costs
     * one more empty query.
     */
    private fun loadAllPhotos(scope: CoroutineScope): MutableList<CleanerFileAndAttr> {
        val result = mutableListOf<CleanerFileAndAttr>()

        var step = 0
        val batchLimit = 500
        while (scope.isActive) {
            val offset = step * batchLimit
            val batch = PhotoManager.extensions.dataProvider.getFileAndAttrs(offset = offset, limit = batchLimit)
            if (batch.isNotEmpty()) {
                step++
                result.addAll(batch)
            } else {
                break
            }
        }

        return result
    }

    /**
     * Pages through photo rows in the same way as loadAllPhotos.
     */
    private fun loadAllVideos(scope: CoroutineScope): MutableList<CleanerPhotoAndAttr> {
        val result = mutableListOf<CleanerPhotoAndAttr>()

        var step = 0
        val batchLimit = 500
        while (scope.isActive) {
            val offset = step * batchLimit
            val batch = PhotoManager.extensions.dataProvider.getPhotoAndAttrs(offset = offset, limit = batchLimit)
            if (batch.isNotEmpty()) {
                step++
                result.addAll(batch)
            } else {
                break
            }
        }

        return result
    }
}
