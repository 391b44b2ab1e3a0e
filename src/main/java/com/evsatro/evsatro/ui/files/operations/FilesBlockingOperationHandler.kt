/*
 * Routes each FileOperation to a FileManager call chosen by its subtype, subscribes to the
 * resulting Rx stream and reports the outcome through the postSuccess and postError calls
 * inherited from ResourceLiveData. Single-item requests post the value their one call emits.
 * Multi-item requests run one call per item in sequence and post null on completion, or the first
 * error. When an ApplyIntention's start is posted, downloads of its items are cancelled. Every
 * preview is handled synchronously, with no stream.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.utils.ResourceLiveData
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import java.io.File

/**
 * Being a Kotlin object, there is one instance, so every caller shares the state that
 * ResourceLiveData posts from it.
 */
object FilesBlockingOperationHandler : ResourceLiveData<FileOperation>() {
    private const val TAG = "FilesBlockingOperationHandler"

    /**
     * Each branch returns the subscription for its work. The ItemPreview helper finishes its work
     * inline and returns null, so an already-disposed Disposable stands in to keep the return type
     * non-null.
     */
    override fun createDisposable(operation: FileOperation): Disposable {
        return when (operation) {
            is FileOperation.CreateFolder -> touchFiles(operation)
            is FileOperation.Rename -> renameFile(operation)
            is FileOperation.DeleteItems -> deleteFiles(operation)
            is FileOperation.MoveItems -> downloadFiles(operation)
            is FileOperation.CopyItems -> moveFiles(operation)
            is FileOperation.ItemDetails -> loadItemDetails(operation)
            is FileOperation.ShareItems -> removeLinks(operation)
            is FileOperation.ItemPreview -> markUnavailable(operation) ?: Disposables.disposed()
            is FileOperation.ApplyIntention -> exportFiles(operation)
        }
    }

    /**
     * super runs first, so the started state is posted before any download is cancelled.
     */
    override fun postStarted(operation: FileOperation) {
        super.postStarted(operation)
        // Cancel any running downloads of the items before they are exported
        if (operation is FileOperation.ApplyIntention)
            operation.items.forEach { item ->
                FileManager.downloader.cancelDownload(item)
            }
    }

    private fun deleteFiles(operation: FileOperation.DeleteItems): Disposable {
        // A list of exactly one item takes the Single path and posts its value. Any other size,
        // including an empty list, goes to deleteMultiple.
        return if (operation.items.size == 1) {
            FileManager.operations.delete(operation.items[0])
                .subscribeBy(
                    onError = { postError(operation, it) },
                    onSuccess = { postSuccess(operation, it) }
                )
        } else {
            // This stream only signals completion, so success carries null rather than a result.
            FileManager.operations.deleteMultiple(operation.items)
                .subscribeBy(
                    onError = { postError(operation, it) },
                    onComplete = { postSuccess(operation, null) }
                )
        }
    }

    private fun touchFiles(operation: FileOperation.CreateFolder): Disposable {
        // The current wall-clock time in milliseconds is passed along with the path.
        return FileManager.operations.createDirectory(operation.path, System.currentTimeMillis())
            .subscribeBy(
                onError = { postError(operation, it) },
                onSuccess = { postSuccess(operation, it) }
            )
    }

    private fun renameFile(operation: FileOperation.Rename): Disposable {
        return FileManager.operations.rename(operation.item, operation.name)
            .subscribeBy(
                onError = { postError(operation, it) },
                onSuccess = { postSuccess(operation, it) }
            )
    }

    private fun downloadFiles(operation: FileOperation.MoveItems): Disposable {
        return if (operation.items.size == 1) {
            FileManager.operations.move(operation.items[0], operation.path, true)
                .subscribeBy(
                    onError = { postError(operation, it) },
                    onSuccess = { postSuccess(operation, it) }
                )
        } else {
            // With a concurrency of 1, items are moved one after another in list order. The first
            // error ends the chain and is posted. An empty list completes at once and posts
            // success with null.
            Flowable.fromIterable(operation.items)
                .onBackpressureBuffer()
                .flatMapCompletable({ downloadItem(operation, it) }, false, 1)
                .subscribeBy(
                    onError = { postError(operation, it) },
                    onComplete = { postSuccess(operation, null) }
                )
        }
    }

    /**
     * ignoreElement drops the emitted value, so per-item results are never posted. Only completion
     * or failure reaches the caller.
     */
    private fun downloadItem(operation: FileOperation.MoveItems, item: FileItem): Completable {
        return FileManager.operations.move(item, operation.path, true)
            .ignoreElement()
    }

    private fun moveFiles(operation: FileOperation.CopyItems): Disposable {
        return if (operation.items.size == 1) {
            FileManager.operations.copy(operation.items[0], operation.path, true)
                .subscribeBy(
                    onError = { postError(operation, it) },
                    onSuccess = { postSuccess(operation, it) }
                )

        } else {
            // This uses the same sequential one-at-a-time chain as the MoveItems branch, calling
            // copy for each item instead. It also posts null once every item is done.
            Flowable.fromIterable(operation.items)
                .onBackpressureBuffer()
                .flatMapCompletable({ moveItem(operation, it) }, false, 1)
                .subscribeBy(
                    onError = { postError(operation, it) },
                    onComplete = { postSuccess(operation, null) }
                )
        }
    }

    private fun moveItem(operation: FileOperation.CopyItems, item: FileItem): Completable {
        return FileManager.operations.copy(item, operation.path, true)
            .ignoreElement()
    }

    private fun loadItemDetails(operation: FileOperation.ItemDetails): Disposable {
        // Whatever createLink emits is posted as the operation's result.
        return FileManager.operations.createLink(operation.item)
            .subscribeBy(
                onError = { postError(operation, it) },
                onSuccess = { postSuccess(operation, it) }
            )
    }

    private fun removeLinks(operation: FileOperation.ShareItems): Disposable {
        return if (operation.items.size == 1) {
            FileManager.operations.deleteLink(operation.items[0])
                .subscribeBy(onError = { postError(operation, it) },
                    onSuccess = { postSuccess(operation, it) }
                )
        } else {
            // The logs record the batch size and which terminal event fired, to trace multi-item
            // runs.
            Logger.getDefaultLogger()
                .debug(TAG, "removeLink size: ${operation.items.size}")
            Flowable.fromIterable(operation.items)
                .onBackpressureBuffer()
                .flatMapCompletable(::removeLink, false, 1)
                .subscribeBy(onError = {
                    Logger.getDefaultLogger().debug(TAG, "removeLink onError")
                    postError(operation, it)
                }, onComplete = {
                    Logger.getDefaultLogger().debug(TAG, "removeLink onComplete")
                    postSuccess(operation, null)
                })
        }
    }

    /**
     * This is passed by reference to flatMapCompletable, so it is called once per item, strictly
     * in sequence.
     */
    private fun removeLink(item: FileItem): Completable {
        Logger.getDefaultLogger().debug(TAG, "removeLink item: $item")
        return FileManager.operations.deleteLink(item)
            .ignoreElement()
    }

    private fun exportFiles(operation: FileOperation.ApplyIntention): Disposable {
        // The returned list is kept only where an entry's path equals a requested item's path,
        // then mapped to Files with nulls dropped. For example, if A and B are requested and A, B
        // and C come back, C is discarded. If B's getFile is null, only A's File is posted, in the
        // order getFilesSorted returned.
        return FileManager.downloader.getFilesSorted(operation.items)
            .subscribeBy(
                onError = { postError(operation, it) },
                onSuccess = { listOut ->
                    val list = mutableListOf<File>()
                    listOut
                        .filter { item -> operation.items.any { oldItem -> oldItem.path == item.path } }
                        .mapNotNull { it.getFile() }
                        .toCollection(list)
                    postSuccess(operation, list)
                }
            )
    }

    /**
     * Runs synchronously. The offline copy is dropped before success is posted, and the posted item is a
     * copy marked UNAVAILABLE.
     */
    private fun markUnavailable(operation: FileOperation.ItemPreview): Disposable? {
        FileManager.offlineManager.removeFile(operation.item)
        postSuccess(
            operation,
            operation.item.copy(offlineStatus = FileItem.OfflineStatus.UNAVAILABLE)
        )
        // Returning null sends createDisposable to its disposed fallback, because the work is
        // already finished.
        return null
    }
}
