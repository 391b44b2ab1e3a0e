/*
 * Finds directories named .thumbnails anywhere under external storage that pass the
 * hasFileWithExtension check with the JPEG extension list, and deletes chosen items. fetch returns
 * a cold flow whose depth-first walk in getAllFilesRecursively emits straight into that flow's
 * collector. delete turns each item's existence and deletion outcome into a DeleteStatus and emits
 * one result per item. Both paths check for cancellation between entries.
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
import com.evsatro.cloudikecleaner.utils.hasFileWithExtension
import com.evsatro.cloudikecleaner.utils.separator
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlin.coroutines.coroutineContext

class ThumbnailRepository @Inject constructor(
    private val logger: Logger
) : ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>> {

    companion object {
        /**
         * Passed to hasFileWithExtension to decide whether a .thumbnails directory is reported.
         */
        private val imageExtensions = listOf("jpg", "jpeg", "jpe", "jif", "jfif", "jfi")
    }

    /**
     * The walk starts only when the flow is collected, and runs again on each new collection.
     */
    override suspend fun fetch(): Flow<CleanerItem> = flow {
        getAllFilesRecursively(
            directory = File(Environment.getExternalStorageDirectory().absolutePath),
            collector = this@flow
        )
    }

    override suspend fun delete(items: List<CleanerItem>) = flow {
        items.forEach {
            // A suspension point per item, so cancelling the collector stops deletion between
            // items.
            yield()
            var isExist = false
            var wasDeleted = false
            var e: Throwable? = null

            with(File(it.path)) {
                isExist = exists()
                if (isExist) {
                    try {
                        // deleteRecursively returns false without throwing when some part can't be
                        // removed; that leaves e null, and the item maps to UNKNOWN.
                        wasDeleted = deleteRecursively()
                    } catch (throwable: Throwable) {
                        e = throwable
                        logger.error(
                            "ThumbRepo",
                            "Catch exception during removal item" +
                                    "\n   item - $it!" +
                                    "\n$separator",
                            throwable
                        )
                        wasDeleted = false
                    }
                }
            }
            // Branch order matters: a missing path is NOT_EXIST even though wasDeleted is false.
            val deleteStatus: DeleteStatus = when {
                isExist && wasDeleted -> DeleteStatus.SUCCESS
                !isExist -> DeleteStatus.NOT_EXIST
                e != null -> DeleteStatus.ERROR
                else -> DeleteStatus.UNKNOWN
            }

            // Reached even when deletion threw, because the exception is caught above.
            emit(deleteStatus.createDeleteResult(it))

            logger.debug(
                "ThumbRepo",
                "Deleted item with status $deleteStatus" +
                        "\n   isExist - $isExist" +
                        "\n   deleted operation - $wasDeleted" +
                        "\n   deleted item - $it" +
                        "\n$separator"
            )
        }
    }

    private suspend fun getAllFilesRecursively(
        directory: File,
        collector: FlowCollector<CleanerItem>
    ) {
        // Ends the walk early once the collecting coroutine is cancelled.
        if (!coroutineContext.isActive) return
        if (directory.exists() && directory.isDirectory) {
            // A matching directory is reported whole and not entered, so a .thumbnails nested
            // inside it gets no item of its own.
            if (directory.name == ".thumbnails") {
                if (directory.hasFileWithExtension(imageExtensions)) {
                    collector.emit(
                        CleanerItem(
                            name = directory.name,
                            size = directory.calculateSize(),
                            cleanerType = CleanerType.THUMBNAIL,
                            path = directory.absolutePath
                        )
                    )
                }
            } else {
                // listFiles gives null for unreadable directories, and such subtrees are skipped.
                val files = directory.listFiles() ?: return
                files.forEach { file ->
                    yield()
                    // Plain files recurse too but stop at the isDirectory check.
                    getAllFilesRecursively(file, collector)
                }
            }
        }
    }
}
