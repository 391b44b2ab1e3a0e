/*
 * Builds a list of photo files from the repository's media nodes, caches it, and deletes chosen
 * items file by file, reporting progress as CleanerState values on mutableState. analyze either
 * republishes the cache or rebuilds it from a fresh fetch. clean fetches the nodes again, sorts
 * the requested items into present and missing, and hands each matching node to clearNode. Both
 * paths check readiness, cleaner scope and permissions first, and on a non-fatal failure or a
 * cancellation they publish partial results before logging or rethrowing. The cache is shared
 * between calls, and every write to it happens under the class mutex.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos

import android.Manifest
import android.os.Build
import com.evsatro.cloudikecleaner.core.cleaner.BaseCleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector
import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import com.evsatro.cloudikecleaner.core.data.items.TrashPhotoItem
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto
import com.evsatro.cloudikecleaner.core.data.dto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.core.data.dto.MediaNodeDto
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.core.repository.ContentRepository
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition
import com.evsatro.cloudikecleaner.utils.separator
import com.evsatro.cloudikecleaner.utils.isFatalError
import com.evsatro.cloudikecleaner.utils.mapError
import com.evsatro.cloudikecleaner.utils.createDeleteResult
import com.evsatro.cloudikecleaner.utils.requireCleanerScope
import com.evsatro.cloudikecleaner.utils.android.PermissionChecker
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import javax.inject.Inject
import kotlin.coroutines.coroutineContext

/**
 * Scans photo media nodes into a cache of TrashPhotoItem entries, and deletes selected items through
 * the repository while publishing progress through mutableState.
 */
class PhotoCleaner @Inject constructor(
    private val logger: Logger,
    private val permissionInspector: PermissionChecker,
    private val preparedToWorkCondition: PreparedToWorkCondition,
    private val nodeValidator: BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>?>,
    private val repository: @JvmSuppressWildcards ContentRepository<List<MediaNodeDto>, LocalMediaFileDto, DeleteStatus>
) : BaseCleaner() {

    override val type: CleanerType = CleanerType.PHOTO

    /**
     * The list is replaced as a whole rather than changed in place. Volatile makes a new list
     * visible on other threads, while read-modify-write steps such as the filter in emitCleaned go
     * through mutex.
     */
    @Volatile
    private var cachedItems = emptyList<TrashPhotoItem>()
    /**
     * Guards cachedItems and the state built from it; the clearNode parameter with the same name
     * is a different lock, created for each call.
     */
    private val mutex = Mutex()

    /**
     * Checked at the start of both analyze and clean. On Android 11 (VERSION_CODES.R) and newer,
     * broad file access is requested as MANAGE_EXTERNAL_STORAGE, and on older versions as
     * WRITE_EXTERNAL_STORAGE.
     */
    private val requiredPermissions = listOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
        } else Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )

    override suspend fun analyze(isFullRefresh: Boolean) {
        // These checks run before any try block, so a failure here leaves both the state and the
        // cache untouched.
        preparedToWorkCondition.checkPrepared()
        coroutineContext.requireCleanerScope()
        permissionInspector.checkPermissions(requiredPermissions) { "${type.name}: analyze process was failed!" }


        // Becomes the cache on success, on a non-fatal error and on cancellation, so a scan that
        // stops partway still keeps what it found.
        val temp = mutableListOf<TrashPhotoItem>()

        try {
            logger.info(type.name, "Start of the analyze process [isFullRefresh = $isFullRefresh].")

            if (!isFullRefresh) {
                mutableState.value = mutex.withLock {
                    logger.info(
                        type.name,
                        "The result of the analyze process with isFullRefresh = false:\n" + "   files count - ${cachedItems.size} units\n" + "   overall files size - ${cachedItems.sumOf { it.size } / (1024 * 1024)} mb\n" + separator
                    )

                    CleanerState.Analyzed(cachedItems)
                }
                return
            }

            // Published before fetching, so observers see the scan start while the repository call
            // is still running.
            mutableState.value = CleanerState.Analyzing()

            val startTime = System.currentTimeMillis()

            try {
                // The yield on every file makes each file a cancellation point, so a long scan can
                // stop between files.
                fetchNodes().forEach { node ->
                    node.files.forEach { file ->
                        yield()

                        temp.add(
                            TrashPhotoItem(
                                size = file.size, name = file.name, localId = file.localId
                            )
                        )
                        // Totals are recomputed over the whole list for each file; for example,
                        // after files of 2 and 3 bytes the state shows itemCount 2 and size 5.
                        mutableState.value = CleanerState.Analyzing(
                            itemCount = temp.size, size = temp.sumOf { it.size }
                        )
                    }
                }

                mutableState.value = mutex.withLock {
                    cachedItems = temp
                    CleanerState.Analyzed(cachedItems)
                }
            } catch (t: Throwable) {
                // mapError may return a different throwable; every later check, including the
                // CancellationException test, looks at the mapped one.
                val ex = t.mapError()

                // A fatal error is rethrown before the cache is written, so cachedItems keeps its
                // previous list and the state stays at the last Analyzing progress.
                if (ex.isFatalError()) {
                    logger.error(type.name, "Critical exception!", ex)
                    throw ex
                }

                // A non-fatal error still commits the partial list and travels inside the Analyzed
                // state instead of being thrown, so the summary log below still runs.
                mutableState.value = mutex.withLock {
                    cachedItems = temp
                    CleanerState.Analyzed(cachedItems, ex)
                }

                // A cancellation is published here and again by the outer catch, which assigns the
                // same list and logs the cancel.
                if (ex is CancellationException) {
                    throw ex
                }
            }

            logger.info(
                type.name,
                "The result of the analyze process with isFullRefresh = $isFullRefresh:." + "\n   files count - ${temp.size} units" + "\n   overall files size - ${temp.sumOf { it.size } / (1024 * 1024)} mb " + "\n   elapsed time - ${(System.currentTimeMillis() - startTime) / 1000} sec\n" + separator
            )
        } catch (e: CancellationException) {
            // Keep what was collected so far and publish it before propagating the cancellation
            mutableState.value = mutex.withLock {
                cachedItems = temp
                CleanerState.Analyzed(cachedItems)
            }

            logger.info(type.name, "The analyze process was canceled. Return to state: ${mutableState.value}")
            throw e
        }
    }

    /**
     * Only TrashPhotoItem entries are deleted. Items of any other type are just logged.
     */
    override suspend fun <T : CleanableItem> clean(items: List<T>) {
        // The same guards as in analyze; a failure here leaves the state and the cache as they
        // were.
        preparedToWorkCondition.checkPrepared()
        coroutineContext.requireCleanerScope()
        permissionInspector.checkPermissions(requiredPermissions) { "${type.name}: clear process was failed!" }

        // Local lock for result, which clearNode appends to and reads for progress.
        val cleanMutex = Mutex()
        val result = mutableListOf<DeleteResultDto>()
        val notExistItems = mutableListOf<TrashPhotoItem>()

        val photoItems = items.filterIsInstance<TrashPhotoItem>()
        val rest = items.filterNot { it is TrashPhotoItem }

        try {
            logger.info(
                type.name,
                "Start of the cleaning process\n   photo items:${photoItems.mapIndexed { index, photoItem -> "\n       ${index + 1}. $photoItem" }.joinToString("")}\n   non valid items:${rest.mapIndexed { index, cleanableItem -> "\n       ${index + 1}. $cleanableItem" }.joinToString("")}\n" + separator
            )

            mutableState.value = CleanerState.Cleaning()

            val startTime = System.currentTimeMillis()
            try {
                val nodes = fetchNodes()
                // Example for the next lines: requested items A with localId 1 and B with localId
                // 2, and fetched files with localIds 1 and 3. A is matched, so notExistItems is
                // [B] and filtered is [A]. Matching uses localId, while the list subtraction
                // compares items by equality.
                val fetchedItems = nodes.flatMap { it.files }
                // Items that have no matching file among the fetched nodes
                notExistItems += photoItems - fetchedItems.mapNotNull { file -> photoItems.find { it.localId == file.localId } }
                val filtered = photoItems - notExistItems.toSet()

                // Nodes with no file among the filtered items are left out, so clearNode never
                // validates them.
                val validNodes = nodes.filter { node -> node.files.any { file -> filtered.any { it.localId == file.localId } } }

                // coroutineScope returns only after all the work inside it ends, and the forEach
                // handles nodes one after another.
                coroutineScope {
                    yield()

                    validNodes.forEach { node -> clearNode(cleanMutex, result, node, filtered) }
                }

                // Reached only when every node has finished; the null error marks a complete run.
                emitCleaned(result, notExistItems, null)
            } catch (t: Throwable) {
                val ex = t.mapError()

                // A fatal error skips emitCleaned, so items already deleted stay in the cache and
                // no Cleaned state is published.
                if (ex.isFatalError()) {
                    logger.error(type.name, "Critical exception!", ex)
                    throw ex
                }

                // A non-fatal error publishes what was deleted so far together with the error,
                // then falls through to the summary log.
                emitCleaned(result, notExistItems, ex)

                if (ex is CancellationException) {
                    throw ex
                }
            }

            val elapsedTime = System.currentTimeMillis() - startTime

            val success = result.filter { it.status == DeleteStatus.SUCCESS }
            val onNotExist = result.filter { it.status == DeleteStatus.NOT_EXIST }
            val onError = result.filter { it.status == DeleteStatus.ERROR }
            val onUnknown = result.filter { it.status == DeleteStatus.UNKNOWN }

            // Sorted only by status through ItemKeyComparator. sortedWith is stable, so results
            // with the same status keep their deletion order, and the printed index counts from 0
            // in the sorted list.
            val s = result.sortedWith(ItemKeyComparator()).mapIndexed { index, deleteResult ->
                "        ${deleteResult.status} - $index. ${deleteResult.item}\n"
            }.joinToString("")

            logger.info(
                type.name,
                "Cleaning results [items count - ${result.size} items; size - ${result.sumOf { it.item.size } / (1024 * 1024)} mb]:\n$s" + "   success elements [count - ${success.size} items; size - ${success.sumOf { it.item.size } / (1024 * 1024)} mb]\n" + "   not exist elements [count - ${onNotExist.size} items; size - ${onNotExist.sumOf { it.item.size } / (1024 * 1024)} mb]\n" + "   error elements [count - ${onError.size} items; size - ${onError.sumOf { it.item.size } / (1024 * 1024)} mb]\n" + "   unknown status elements [count - ${onUnknown.size} items; size - ${onUnknown.sumOf { it.item.size } / (1024 * 1024)} mb]\n" + "   elapsed time - ${elapsedTime / 1000} sec\n" + separator
            )
        } catch (e: CancellationException) {
            // Also reached when the inner catch rethrows a cancellation, so Cleaned can be
            // published twice with the same results.
            emitCleaned(result, notExistItems, e)

            logger.info(
                type.name,
                "The cleaning process was canceled. Current state: ${mutableState.value}"
            )
            throw e
        }
    }

    /**
     * Deletes the files of one node that match a requested item by localId.
     */
    private suspend fun clearNode(
        mutex: Mutex,
        result: MutableList<DeleteResultDto>,
        node: MediaNodeDto,
        items: List<TrashPhotoItem>
    ) {
        // Yielding before each node makes every node a cancellation point before its validation
        // and deletes.
        yield()

        // The validator decides which of the node's files may be deleted; a null result skips the
        // whole node.
        val filteredFiles = nodeValidator.validate(node)

        if (filteredFiles == null) return

        for (file in filteredFiles) {
            // Files the validator returns but that were not requested are skipped.
            val photoItem = items.find { it.localId == file.localId }

            if (photoItem == null) continue

            // Every returned status is recorded in result; only a thrown exception ends the loop.
            val status = repository.delete(file)

            val target = status.createDeleteResult(photoItem)
            // Here mutex is the per-call clean lock and not the cache lock, so adding results
            // never waits on cachedItems.
            mutex.withLock { result.add(target) }

            // Progress counts only successful deletes; for example, results SUCCESS 4 bytes, ERROR
            // 9 bytes and SUCCESS 6 bytes give itemCount 2 and size 10.
            if (status == DeleteStatus.SUCCESS) {
                mutableState.value = mutex.withLock {
                    val counts = result.countByStatus(status)
                    val size = result.sizeByStatus(status)
                    CleanerState.Cleaning(itemCount = counts, size = size)
                }
            }
        }
    }

    /**
     * Commits the outcome of a clean run to the cache and publishes Cleaned; called on success, on
     * a non-fatal error and on cancellation.
     */
    private suspend fun emitCleaned(
        result: List<DeleteResultDto>,
        notExistItems: List<TrashPhotoItem>,
        error: Throwable?
    ) {
        // Only successful items are reported in Cleaned; missing items leave the cache without
        // being reported.
        val success = result.filter { it.status == DeleteStatus.SUCCESS }.map { it.item }
        // Both deleted and no longer existing items are dropped from the cache
        val affected = success + notExistItems

        mutex.withLock {
            // `in` compares by equality, so a cached item is removed only when it equals a deleted
            // or missing item.
            cachedItems = cachedItems.filterNot { it in affected }
        }

        mutableState.value = CleanerState.Cleaned(success, error)
    }

    /**
     * Shared by analyze and clean, so both work from a fresh repository listing and log its totals
     * at debug level.
     */
    private suspend fun fetchNodes(): List<MediaNodeDto> {
        val startTime = System.currentTimeMillis()
        val nodeList = repository.fetch()

        val totalItems = nodeList.sumOf { node -> node.files.size }
        // The size total is each node's file count times the node's size; for example, a node with
        // 3 files and size 100 adds 300.
        val totalSize = nodeList.sumOf { it.files.size * it.size }

        logger.debug(
            type.name,
            "The result of getting media nodes from repository:" + "\n   node count - ${nodeList.size} units" + "\n   total local media items count - $totalItems units" +
                    "\n   overall local media items size - ${totalSize / (1024 * 1024)} mb " + "\n   elapsed time - ${(System.currentTimeMillis() - startTime) / 1000} sec\n" +
                    separator
        )

        return nodeList
    }

    /**
     * Used by clearNode under the clean lock to build Cleaning progress.
     */
    private fun List<DeleteResultDto>.countByStatus(status: DeleteStatus) = count { it.status == status }
    private fun List<DeleteResultDto>.sizeByStatus(status: DeleteStatus) = filter { it.status == status }.sumOf { it.item.size }
}
