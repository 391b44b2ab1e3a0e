package com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors

import com.evsatro.cloudikecleaner.core.data.dto.BackendPhotoDto
import com.evsatro.cloudikecleaner.core.data.dto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.core.data.dto.MediaNodeDto
import com.evsatro.cloudikecleaner.utils.checksum.ChecksumCalculator
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

/**
 * Класс для проверки MediaNode.
 *
 * Если на бэкэнде существует хотя бы один файл MediaNode, возвращает МедиаФайлы,
 * контрольная сумма которых совпадает с контрольной суммой MediaNode; иначе возвращает null.
 */
class MediaNodeInspector @Inject constructor(
    private val logger: Logger,
    private val backendPhotoInspector: BackendPhotoInspector<String, Boolean>,
    private val checksumCalculator: ChecksumCalculator,
    private val parallelPullSize: Int,
) : BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>?> {

    /**
     * Constants fix the hashing parameters passed to the checksum calculator and the divisor used
     * to report byte totals in the log.
     */
    companion object {
        private const val TAG = "MediaNodeInsp"
        private const val CHECKSUM_HASH = "SHA1"
        private const val CHECKSUM_BUFFER_SIZE = 32 * 1024
        private const val CHECKSUM_TAG = "sha1:"
        /**
         * Integer division truncates byte totals to whole megabytes in the log, so 3,000,000 bytes
         * is reported as 2 mb.
         */
        private const val SIZE_MB = 1024 * 1024
    }

    /**
     * Returns null when the node has no backend files, has no local files, or none of its backend
     * files is confirmed by the injected inspector; otherwise returns the local files whose
     * recomputed checksum equals the node's checksum, which may be an empty list.
     */
    override suspend fun validate(node: MediaNodeDto): List<LocalMediaFileDto>? {
        if (!(node.backendFiles.isNotEmpty() && node.files.isNotEmpty())) return null

        var localFilesForUse: List<LocalMediaFileDto> = emptyList()
        // Shared by the two concurrent coroutines below. It starts as true so checksum work keeps
        // going while the backend check is still running; once the backend check writes false, the
        // checksum loop skips its remaining chunks.
        val haveAnyBackendAnalog = AtomicBoolean(true)

        // coroutineScope returns only after both launched jobs finish, so both results are
        // complete before they are read below.
        coroutineScope {
            launch {
                localFilesForUse = verifyChecksumsAsync(
                    node = node,
                    mediaFiles = node.files,
                    haveAnyBackendDuplicate = haveAnyBackendAnalog
                )
            }
            launch {
                haveAnyBackendAnalog.set(haveAnyOnBackendAsync(node.backendFiles))
            }
        }

        // When no backend analog exists, any checksum matches found in the meantime are discarded.
        if (!haveAnyBackendAnalog.get()) {
            logger.debug(
                TAG,
                "The result of checking for ${node.primaryKey} " +
                        " node" + " - false. " +
                        "No one backend duplicate.\n",
            )
            return null
        } else {
            // List subtraction removes elements equal to any matched file, so this holds every
            // local file whose checksum did not match.
            val unusedLocalFiles = node.files - localFilesForUse
            logger.debug(
                TAG,
                "The result of checking for ${node.primaryKey} " +
                        "node.\n" +
                        "   Checksum - ${node.checksum}\n" +
                        "   Local file parallel validate pull size - $parallelPullSize\n" +
                        "   Backend file parallel validate pull size - 2\n" +
                        "   Used local files [count - ${localFilesForUse.size}; size - ${
                            localFilesForUse.sumOf { it.size.toLong() } / SIZE_MB
                        } mb]:\n" +
                        "${
                            localFilesForUse.mapIndexed { i, mFile -> "       ${i + 1}. $mFile\n" }
                                .joinToString("")
                        }" +
                        "   Unused local files [count - ${unusedLocalFiles.size}; " +
                        "size - ${
                            unusedLocalFiles.sumOf { it.size.toLong() } / SIZE_MB
                        } mb]:\n" +
                        "${
                            unusedLocalFiles.mapIndexed { i, mFile -> "       ${i + 1}. $mFile\n" }
                                .joinToString("")
                        }",
            )
            return localFilesForUse
        }
    }

    /**
     * Files are hashed in chunks of parallelPullSize, which must be positive for chunked. Each
     * chunk runs concurrently and is fully awaited before the next one starts, and the yield lets
     * the backend check run and cancellation be observed between chunks.
     */
    private suspend fun verifyChecksumsAsync(
        node: MediaNodeDto, mediaFiles: List<LocalMediaFileDto>, haveAnyBackendDuplicate: AtomicBoolean
    ): List<LocalMediaFileDto> = coroutineScope {
        val resultMediaFiles = mutableListOf<LocalMediaFileDto>()
        mediaFiles.chunked(parallelPullSize).forEach { parallelList ->
            yield()
            if (haveAnyBackendDuplicate.get()) {
                parallelList.map { mediaFile ->
                    async { mediaFile to verifyChecksum(node.checksum, mediaFile) }
                }.awaitAll().forEach {
                    // awaitAll keeps input order, so matches come back in the same order as
                    // mediaFiles.
                    if (it.second) resultMediaFiles += it.first
                }
            }
        }
        return@coroutineScope resultMediaFiles
    }

    /**
     * Checks backend ids two at a time and stops starting new pairs after any true result. Both
     * calls in a pair still complete. For example, five files form chunks of 2, 2 and 1, and a
     * true result in the first pair skips the rest. An empty list yields false.
     */
    private suspend fun haveAnyOnBackendAsync(files: List<BackendPhotoDto>): Boolean =
        coroutineScope {
            var isExistOnBackend = false
            files.chunked(2).forEach { parallelPair ->
                yield()
                if (!isExistOnBackend) {
                    parallelPair.map { backendFile ->
                        async { backendPhotoInspector.validate(backendFile.backendId) }
                    }.awaitAll().forEach { if (it) isExistOnBackend = true }
                }
            }
            return@coroutineScope isExistOnBackend
        }

    /**
     * Any exception thrown while calculating or logging is logged and counted as a mismatch rather
     * than passed to the caller.
     */
    private suspend fun verifyChecksum(storedChecksum: String, mediaFile: LocalMediaFileDto): Boolean {
        return runCatching {
            val checksum = checksumCalculator.calculate(
                mediaFile.localId,
                mediaFile.mediaType,
                CHECKSUM_HASH,
                CHECKSUM_BUFFER_SIZE,
                CHECKSUM_TAG
            )
            logger.debug(TAG, "Checksum recalculate success!\n   $storedChecksum " +
                    "- checksum\n   $checksum - new checksum")
            // This is an exact string comparison, so the stored checksum must use the same format
            // as the calculator's output, including any tag it applies.
            storedChecksum == checksum
        }.getOrElse {
            logger.error(TAG, "Error when checksum calculate!\n", it)
            false
        }
    }
}
