/*
 * Lists and deletes files under the public Downloads directory with java.io.File, and returns both
 * operations as cold flows. fetch walks the tree depth-first and emits one CleanerItem per regular
 * file. delete emits one result per item in input order, then prunes directories left empty. Both
 * walks yield between entries, so cancelling the collector stops them early.
 */
package com.evsatro.cloudikecleaner.core.repository

import android.content.Context
import android.net.Uri
import android.os.Environment
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.data.items.CleanerItem
import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import com.evsatro.cloudikecleaner.utils.createDeleteResult
import com.evsatro.cloudikecleaner.utils.separator
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.yield

class DownloadsLegacyRepository @Inject constructor(
    private val logger: Logger,
    private val context: Context,
) : ContentRepository<Flow<CleanerItem>, List<CleanerItem>, Flow<DeleteResultDto>> {

    private companion object {
        const val TAG = "DownloadLegRepo"
    }

    /**
     * Nothing is read until the flow is collected, and each collection walks Downloads afresh; a
     * missing directory emits nothing.
     */
    override suspend fun fetch(): Flow<CleanerItem> = flow {
        val downloadDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        downloadDir.also { getAllFilesRecursively(it, this) }
    }

    /**
     * Each item gets exactly one result, and yield lets cancellation stop the loop between items.
     */
    override suspend fun delete(items: List<CleanerItem>): Flow<DeleteResultDto> = flow {
        items.forEach {
            yield()

            val file = File(it.path)
            val isExist = file.exists()

            var deleted = false
            // The content resolver entry is removed too, unless deleting the file itself threw
            val exception = runCatching {
                deleted = if (isExist) file.delete() else false
                context.contentResolver.delete(Uri.fromFile(file), null, null)
            }.exceptionOrNull()

            if (exception != null) {
                logger.error(
                    TAG,
                    "Catch exception during removal item\n" +
                        "   item - $it!\n" + separator,
                    exception
                )
            }

            // The order of cases matters. A file that existed and was deleted is SUCCESS even if
            // the resolver then threw. ERROR needs an existing file, a delete that did not return
            // true and an exception. An existing file with false and no exception gives UNKNOWN.
            val status: DeleteStatus = when {
                isExist && deleted -> DeleteStatus.SUCCESS
                !isExist -> DeleteStatus.NOT_EXIST
                exception != null -> DeleteStatus.ERROR
                else -> DeleteStatus.UNKNOWN
            }

            emit(status.createDeleteResult(it))

            logger.debug(
                TAG,
                "Deleted item with status $status\n" +
                    "   isExist - $isExist\n" +
                    "   deleted operation - $deleted\n" +
                    "   deleted item - $it\n" + separator
            )
        }

        // This runs after every item is emitted. Only the entries inside Downloads are pruned, so
        // Downloads itself stays, and plain files are skipped by the directory check.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)?.listFiles()
            ?.forEach { file -> deleteEmptyDirectoriesRecursively(file) } ?: return@flow
    }

    /**
     * Emits through the builder's collector, so it must run inside that flow; a regular file ends
     * its branch with one emit.
     */
    private suspend fun getAllFilesRecursively(file: File, flowCollector: FlowCollector<CleanerItem>) {
        if (!coroutineContext.isActive) return
        if (!file.exists()) return

        if (!file.isDirectory) return flowCollector.emit(
            CleanerItem(
                name = file.name,
                size = file.length(),
                cleanerType = CleanerType.DOWNLOAD,
                path = file.absolutePath
            )
        )

        file.listFiles()?.forEach {
            yield()
            getAllFilesRecursively(it, flowCollector)
        }
    }

    private suspend fun deleteEmptyDirectoriesRecursively(directory: File) {
        if (!coroutineContext.isActive) return
        if (!directory.exists() || !directory.isDirectory) return

        directory.listFiles()?.forEach {
            yield()
            deleteEmptyDirectoriesRecursively(it)
        }

        // Children are pruned first, so a directory holding only empty subdirectories is removed
        // in the same pass.
        if (directory.listFiles().isNullOrEmpty()) directory.delete()
    }

}
