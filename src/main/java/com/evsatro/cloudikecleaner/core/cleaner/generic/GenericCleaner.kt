/*
 * Analyzes and cleans the content of one cleaner type through a ContentRepository, publishing
 * progress and results through mutableState inherited from BaseCleaner. analyze either streams
 * items from repository.fetch() into a new list that becomes cachedItems, or, without a full
 * refresh, republishes the existing cache. clean passes only CleanerItem entries to
 * repository.delete, sorts the results by DeleteStatus and removes deleted or missing items from
 * the cache. Both methods check preparation, cleaner scope and permissions first, and every
 * assignment to cachedItems happens inside the Mutex. On cancellation each method publishes what
 * it had gathered so far and rethrows.
 */
package com.evsatro.cloudikecleaner.core.cleaner.generic

import com.evsatro.cloudikecleaner.core.cleaner.BaseCleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto
import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.core.repository.ContentRepository
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import com.evsatro.cloudikecleaner.utils.android.PermissionChecker
import com.evsatro.cloudikecleaner.utils.requireCleanerScope
import com.evsatro.cloudikecleaner.utils.separator
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

/**
 * Each instance is bound to one CleanerType and one permission list, and the same list is checked
 * at the start of both analyze and clean.
 */
open class GenericCleaner(
    private val logger: Logger,
    private val permissions: List<String>,
    private val permissionInspector: PermissionChecker,
    private val preparedToWorkCondition: PreparedToWorkCondition,
    private val repository: ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>>,
    private val cleanerType: CleanerType
) : BaseCleaner() {

    override val type: CleanerType get() = cleanerType

    /**
     * Serializes the read-filter-write of cachedItems in clean against the replacements made in
     * analyze.
     */
    private val mutex: Mutex = Mutex()

    @Volatile
    private var cachedItems: List<CleanerItem> = emptyList()

    override suspend fun analyze(isFullRefresh: Boolean) {
        // These checks run before any state is published.
        preparedToWorkCondition.checkPrepared()
        coroutineContext.requireCleanerScope()
        permissionInspector.checkPermissions(permissions) { "${type.name}: analyze process was failed!" }

        // Declared outside the try so the cancellation handler below can publish a partial result.
        val accumulator = mutableListOf<CleanerItem>()

        try {
            logger.info(type.name, "Start of the analyze process [isFullRefresh = $isFullRefresh].")

            if (isFullRefresh) {
                // Publishes Analyzing with its default arguments before the first item arrives.
                mutableState.value = CleanerState.Analyzing()

                val startTime = System.currentTimeMillis()
                repository.fetch()
                    .onEach {
                        // Gives cancellation a chance between items
                        yield()
                        accumulator.add(it)

                        // The size is summed over the whole list on every item, e.g. items of 10
                        // and 20 bytes publish Analyzing(itemCount = 2, size = 30).
                        mutableState.value = CleanerState.Analyzing(
                            itemCount = accumulator.size,
                            size = accumulator.sumOf { it.size },
                        )
                    }
                    .onCompletion {
                        // onCompletion runs both on normal end and on failure; on failure the
                        // catch below then replaces this state with one that carries the
                        // throwable.
                        mutableState.value = mutex.withLock {
                            cachedItems = accumulator
                            CleanerState.Analyzed(cachedItems)
                        }
                    }
                    .catch { throwable ->
                        mutableState.value = mutex.withLock {
                            cachedItems = accumulator
                            CleanerState.Analyzed(cachedItems, throwable)
                        }

                        // Only cancellation escapes to the outer handler; any other error is kept
                        // in the Analyzed state and analyze goes on to the completion log.
                        if (throwable is CancellationException) {
                            throw throwable
                        }
                    }
                    .collect()

                val elapsedTime = System.currentTimeMillis() - startTime
                // Integer division in the log, e.g. 5,500,000 bytes prints as 5 mb, and 2,500 ms
                // of elapsed time as 2 sec.
                val size = accumulator.sumOf { it.size }

                logger.info(
                    type.name,
                    "Completion of the analyze process.\n" +
                            "   Analyze result:\n" +
                            "       files count - ${accumulator.size} units\n" +
                            "       overall files size - ${size / (1024 * 1024)} mb \n" +
                            "       elapsed time - ${elapsedTime / 1_000} sec\n" + separator
                )
            } else {
                // Without a full refresh nothing is fetched; the cache is read and republished
                // under the lock.
                mutableState.value = mutex.withLock {
                    logger.info(
                        type.name,
                        "Completion of the analyze process with isFullRefresh = false.\n" +
                                "   Analyze result:\n" +
                                "       files count - ${cachedItems.size} units\n" +
                                "       overall files size - ${cachedItems.sumOf { it.size } / (1024 * 1024)} mb \n" + separator
                    )
                    CleanerState.Analyzed(cachedItems)
                }
            }
        } catch (e: CancellationException) {
            // Keep whatever was collected before the cancellation
            mutableState.value = mutex.withLock {
                // By this point the flow handlers may already have assigned accumulator; assigning
                // it again stores the same list.
                cachedItems = accumulator
                CleanerState.Analyzed(cachedItems)
            }

            logger.info(
                type.name,
                "The analyze process was canceled. Return to state: ${mutableState.value}"
            )

            // Rethrowing keeps cancellation propagating to the caller.
            throw e
        }
    }

    override suspend fun <T : CleanableItem> clean(items: List<T>) {
        preparedToWorkCondition.checkPrepared()
        coroutineContext.requireCleanerScope()
        permissionInspector.checkPermissions(permissions) { "${type.name}: clear process was failed!" }

        val processedItems = mutableListOf<CleanableItem>()
        val nonExistedFiles = mutableListOf<CleanableItem>()
        val errorDeletedFiles = mutableListOf<CleanableItem>()

        // Entries that are not CleanerItem only appear in the log; they are never passed to delete
        // or counted.
        val rawItems = items.filter { it !is CleanerItem }
        val castedItems = items.filterIsInstance<CleanerItem>()

        try {
            logger.info(
                type.name,
                "Start of the cleaning process\n" +
                        "   items:${castedItems.mapIndexed { index: Int, item: CleanerItem -> "\n       ${index + 1}. $item" }.joinToString("")}" +
                        "   non valid items:${rawItems.mapIndexed { index: Int, item: CleanableItem -> "\n       ${index + 1}. $item" }.joinToString("")}" +
                        "\n" +
                        separator
            )

            mutableState.value = CleanerState.Cleaning()

            val startTime = System.currentTimeMillis()

            // counter and overallSize count SUCCESS results only.
            var counter = 0
            var overallSize = 0L

            repository.delete(castedItems)
                .onEach {
                    // Gives cancellation a chance between items
                    yield()
                    // Each result goes to one list by status, which later decides whether its item
                    // leaves the cache.
                    when (it.status) {
                        DeleteStatus.SUCCESS -> {
                            counter++
                            overallSize += it.item.size
                            mutableState.value = CleanerState.Cleaning(
                                itemCount = counter,
                                size = overallSize
                            )
                            processedItems.add(it.item)
                        }
                        DeleteStatus.NOT_EXIST -> {
                            nonExistedFiles.add(it.item)
                        }
                        DeleteStatus.ERROR -> {
                            errorDeletedFiles.add(it.item)
                        }
                        // UNKNOWN results are neither counted nor listed, so their items stay in
                        // the cache.
                        DeleteStatus.UNKNOWN -> {

                        }
                    }
                }
                .onCompletion {
                    mutableState.value = CleanerState.Cleaned(processedItems)
                    // Deleted and missing items leave the cache, while ERROR and UNKNOWN items
                    // stay; `in` compares by equals, e.g. a cache of A, B, C with A deleted and B
                    // missing keeps only C.
                    val removedItems = processedItems + nonExistedFiles
                    mutex.withLock {
                        cachedItems = cachedItems.filter { it !in removedItems }
                    }
                }
                .catch { throwable ->
                    mutableState.value = CleanerState.Cleaned(processedItems, throwable)
                    // Repeats the cache pruning for a failed flow, so that items deleted before
                    // the failure are removed as well.
                    val removedItems = processedItems + nonExistedFiles
                    mutex.withLock {
                        cachedItems = cachedItems.filter { it !in removedItems }
                    }

                    // Any other error stays in the Cleaned state, and clean still reaches the
                    // completion log.
                    if (throwable is CancellationException) {
                        throw throwable
                    }
                }
                .collect()

            val elapsedTime = System.currentTimeMillis() - startTime

            // Float division here, e.g. 1,572,864 bytes prints as 1.5 mb.
            logger.info(
                type.name,
                "Completion of the cleaning process\n" +
                        "   Cleaning result:\n" +
                        "       deleted files count - ${processedItems.size}; size - ${processedItems.sumOf { item -> item.size } / 1024f / 1024f} mb \n" +
                        "       non existed files count - ${nonExistedFiles.size}; size - ${nonExistedFiles.sumOf { item -> item.size } / 1024f / 1024f} mb \n" +
                        "       error deleted files count - ${errorDeletedFiles.size}; size - ${errorDeletedFiles.sumOf { item -> item.size } / 1024f / 1024f} mb \n" +
                        "       elapsed time - ${elapsedTime / 1_000} sec\n" + separator
            )
        } catch (e: CancellationException) {
            // Publishes the deletions made before cancellation and removes those items from the
            // cache, as the flow handlers do.
            mutableState.value = CleanerState.Cleaned(processedItems)
            val removedItems = processedItems + nonExistedFiles
            mutex.withLock {
                cachedItems = cachedItems.filter { it !in removedItems }
            }

            logger.info(
                type.name,
                "The cleaning process was canceled. Current state: ${mutableState.value}"
            )

            // Rethrowing keeps cancellation propagating to the caller.
            throw e
        }
    }
}
