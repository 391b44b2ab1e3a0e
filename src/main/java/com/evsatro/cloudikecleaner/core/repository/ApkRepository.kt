/*
 * Finds .apk files on shared external storage and deletes chosen ones, both as cold flows. fetch
 * walks the storage root depth-first and emits a CleanerItem for each non-directory whose
 * extension is exactly apk. It stops quietly if the collecting coroutine is cancelled. delete
 * takes the given items in order and emits one DeleteResultDto per item, with a status that shows
 * whether the file was missing, threw or was removed. Nothing runs until a flow is collected, and
 * each collection repeats the work.
 */
package com.evsatro.cloudikecleaner.core.repository

import android.os.Environment
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.utils.calculateSize
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import com.evsatro.cloudikecleaner.utils.createDeleteResult
import com.evsatro.cloudikecleaner.utils.separator
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

internal class ApkRepository @Inject constructor(
    private val logger: Logger
) : ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>> {
    override suspend fun fetch(): Flow<CleanerItem> = flow {
        val root = File(Environment.getExternalStorageDirectory().absolutePath)
        getAllFilesRecursively(root, this)
    }

    /**
     * Items are handled one at a time, so a file that throws yields an ERROR result and the loop
     * goes on.
     */
    override suspend fun delete(items: List<CleanerItem>): Flow<DeleteResultDto> = flow {
        items.forEach { item ->
            yield()
            var deleted = false
            var exception: Throwable? = null
            val file = File(item.path)
            // A missing file gets no delete attempt and is reported as NOT_EXIST.
            val isExist = file.exists()
            if (isExist) {
                try {
                    deleted = file.delete()
                } catch (t: Throwable) {
                    exception = t
                    logger.error(
                        "ApkRepo",
                        "Catch exception during removal item\n" +
                                "   item - $item!\n" + separator, t
                    )
                }
            }
            // Branch order matters: existence is checked before the exception. A delete that
            // returns false without throwing falls through to UNKNOWN.
            val status = when {
                !isExist -> DeleteStatus.NOT_EXIST
                exception != null -> DeleteStatus.ERROR
                isExist.and(deleted) -> DeleteStatus.SUCCESS
                else -> DeleteStatus.UNKNOWN
            }
            emit(status.createDeleteResult(item))
            logger.debug(
                "ApkRepo",
                "Deleted item with status $status\n" +
                        "   isExist - $isExist\n" +
                        "   deleted operation - $deleted\n" +
                        "   deleted item - $item\n" +
                        separator
            )
        }
    }

    /**
     * Checks the file itself first, then recurses into each child it can list.
     */
    private suspend fun getAllFilesRecursively(
        file: File,
        collector: FlowCollector<CleanerItem>,
    ) {
        // Returns rather than throws once cancelled, so the walk unwinds silently.
        if (coroutineContext.isActive.not()) return
        if (file.exists().not()) return
        // The match is case-sensitive, so app.APK is skipped. A directory named x.apk is not
        // emitted but is still searched.
        if (file.extension.equals("apk")) {
            if (file.isDirectory.not()) {
                collector.emit(
                    CleanerItem(
                        name = file.name,
                        size = file.calculateSize(),
                        cleanerType = CleanerType.APK,
                        path = file.absolutePath
                    )
                )
            }
        }
        // listFiles returns null for plain files and unreadable directories, which ends this
        // branch.
        val files = file.listFiles() ?: return
        files.forEach {
            // A suspension point between siblings; cancellation here throws instead of returning.
            yield()
            getAllFilesRecursively(it, collector)
        }
    }
}
