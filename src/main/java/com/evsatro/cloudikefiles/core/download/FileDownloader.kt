/*
 * Runs a download queue that is stored as FileDownloadModel rows in Realm and worked by a
 * single-thread executor of InternalDownloader tasks. enqueue writes or replaces a row, then calls
 * ensureDownloaderRunning. Once start has subscribed, every network state emission also calls
 * ensureDownloaderRunning. Downloaders report progress through a BehaviorSubject, which is
 * re-exposed on the Android main thread. start and stop must alternate: start throws while an
 * earlier stop is still pending. cancelByPath and the finalize methods only change a flag or
 * status on existing rows.
 */
package com.evsatro.cloudikefiles.core.download

import android.net.Uri
import com.evsatro.cloudikefiles.cache.ExecutorCompletable
import com.evsatro.cloudikefiles.cache.isNullMismatch
import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.download.event.DownloaderEvent
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import io.realm.Realm
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class FileDownloader {
    /**
     * The subject holds a default event, so a new subscriber gets a value at once. Each
     * InternalDownloader is handed this subject to publish its status.
     */
    private val downloadStatusInternal =
        BehaviorSubject.createDefault(
            DownloaderEvent(
                "",
                1.0f, true, false, null, 0
            )
        )
    private var downloadStatus: Observable<DownloaderEvent> =
        downloadStatusInternal.observeOn(AndroidSchedulers.mainThread())

    /** Creates the download executor if needed and subscribes to network state changes. */
    @Synchronized
    fun start() {
        Logger.getDefaultLogger().info("FsDnLdr", "Downloader starting")
        // A stop signal that exists but has not completed means a stop is still in progress.
        // Restarting now would race the old executor's shutdown.
        if (stopSignal != null && !stopSignal!!.hasComplete()) {
            throw IllegalStateException("File downloader did not stopped yet")
        }
        // A new executor is created only when there is none or the old one is shut down or
        // terminating. A running executor is reused.
        if (executor == null || executor!!.isShutdown || executor!!.isTerminating) {
            executor = DownloadExecutor()
        }
        if (statusSubscription == null || statusSubscription!!.isDisposed) {
            // The emitted online flag is ignored, so any network change just re-checks the
            // downloader count.
            statusSubscription =
                FileManager.instance.networkStateSubject.subscribe { isNetworkOnline ->
                    ensureDownloaderRunning()
                }
        }
    }

    /**
     * Shuts the executor down; the returned signal completes once it has stopped.
     */
    @Synchronized
    fun stop(): Completable {
        Logger.getDefaultLogger().verbose("FsDnLdr", "Downloader stopping")
        // A second stop while one is pending skips this block and returns the same pending signal.
        if (stopSignal == null || stopSignal!!.hasComplete()) {
            // Disposing first means network changes no longer schedule downloaders during
            // shutdown.
            statusSubscription?.dispose()
            stopSignal = CompletableSubject.create()
            if (executor == null || executor!!.isShutdown) {
                Logger.getDefaultLogger().info("FsDnLdr", "Downloader executor already stopped")
                stopSignal?.onComplete()
            } else {
                // The subscription is set up before shutdownNow, so stopSignal completes through
                // it once this Completable over the executor completes.
                Completable.create(ExecutorCompletable(executor!!))
                    .subscribe {
                        Logger.getDefaultLogger().info("FsDnLdr", "Downloader executor stopped")
                        stopSignal?.onComplete()
                    }
                // shutdownNow interrupts the running worker and drops any tasks still queued.
                executor!!.shutdownNow()
            }
        }
        // This is never null here: it was either just created or left from an earlier stop that
        // has completed.
        return stopSignal!!
    }

    @Synchronized
    private fun ensureDownloaderRunning() {
        // Counts the running downloader plus queued ones that are not stopped. For example, one
        // running and one queued gives 2, so nothing is added; a stopped current task and an empty
        // queue give 0, so one task is queued.
        var downloadersCount = 0
        if (currentDownloader.get()?.isStopped() == false) {
            downloadersCount = 1
            Logger.getDefaultLogger().info("FsDnLdr", "Active downloader found")
        }
        if (executor != null && !executor!!.isShutdown) {
            // The cast holds because ensureDownloaderRunning is the only place that submits tasks
            // to this executor.
            downloadersCount += executor!!.queue
                .map { it as InternalDownloader }
                .count { !it.isStopped() }
            Logger.getDefaultLogger().info("FsDnLdr", "Number of downloaders: $downloadersCount")
            if (downloadersCount < 2) {
                executor!!.execute(InternalDownloader(downloadStatusInternal))
            }
        }
    }

    fun getFilesSorted(
        fileItemList: List<FileItem>,
        sort: FileTreeBrowser.Sort = FileTreeBrowser.Sort.NO_SORTING
    ): Single<List<FileItem>> {
        // The items come from CacheDownloadQueue and are then sorted with the chosen comparator.
        // The default NO_SORTING value is passed through like any other Sort.
        return Single.create(CacheDownloadQueue(fileItemList))
            .map { it.sortedWith(sort.comparator) }
    }

    fun downloadToDir(fileItem: FileItem, destDirPath: String, isCancelled: Boolean = false) {
        val fileName = File(fileItem.path).name
        // A path such as "/" has an empty name and is rejected before anything is written.
        if (fileName.trim { it == '/' }.isEmpty()) {
            throw IllegalArgumentException("Remote file item '$fileItem' not acceptable")
        }
        // Trailing slashes on the destination are dropped. For example, "/docs/a.txt" into
        // "/sdcard/Download/" becomes "/sdcard/Download/a.txt".
        val localFilePath = "${destDirPath.trimEnd { it == '/' }}/$fileName"
        enqueue(
            remoteFilePath = fileItem.path,
            localFilePath = localFilePath,
            localDirectory = null,
            isCancelled = isCancelled
        )
    }


    fun downloadToUri(fileItem: FileItem, destDirUri: Uri, isCancelled: Boolean) {
        val fileName = File(fileItem.path).name
        if (fileName.trim { it == '/' }.isEmpty()) {
            throw IllegalArgumentException("Remote file item '$fileItem' not acceptable")
        }
        // The file name is checked but not passed on: only the directory URI is stored, and
        // localFilePath stays null.
        enqueue(
            remoteFilePath = fileItem.path,
            localFilePath = null,
            localDirectory = destDirUri,
            isCancelled = isCancelled
        )
    }

    // Exactly one of localFilePath and localDirectory is expected to be set
    fun enqueue(
        remoteFilePath: String,
        localFilePath: String?,
        localDirectory: Uri?,
        isCancelled: Boolean
    ) {
        // check throws IllegalStateException when isNullMismatch returns false for the two
        // destinations.
        check(isNullMismatch(localFilePath, localDirectory))
        // The flag is read after the Realm instance is closed, so ensureDownloaderRunning runs
        // outside the transaction.
        var isQueueUpdated = false
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { r: Realm ->
                val prioritizedFile = r
                    .where(FileDownloadModel::class.java)
                    .equalTo("sourcePath", remoteFilePath)
                    .findFirst()
                // The model is built before the branch is chosen and is only stored in the first
                // two cases. Its isNeedScan takes the isCancelled argument.
                val model = FileDownloadModel().apply {
                    this.sourcePath = remoteFilePath
                    this.localPath = localFilePath
                    this.localDirectory = localDirectory?.toString()
                    remoteDir = parentPath(remoteFilePath)
                    status = FileDownloadModel.Status.PENDING.name
                    queuedAt = System.currentTimeMillis()
                    this.isNeedScan = isCancelled
                }
                when {
                    // A new path gets a PENDING row. A finished row (DONE, FINALIZED) or a
                    // cancelled row (isCancelled) is replaced. Any other existing row is left
                    // untouched.
                    prioritizedFile == null -> {
                        // file not enqueued yet
                        val fileModel = r.copyToRealmOrUpdate(model)
                        Logger.getDefaultLogger().info("FsDnLdr", "Enqueued file: $fileModel")
                        isQueueUpdated = true
                    }

                    arrayOf(FileDownloadModel.Status.DONE.name, FileDownloadModel.Status.FINALIZED.name)
                        .contains(prioritizedFile.status) || prioritizedFile.isCancelled -> {
                        // The old row is deleted before the new one is copied in, so at most one
                        // row per source path is left.
                        prioritizedFile.deleteFromRealm()
                        val fileModel = r.copyToRealmOrUpdate(model)
                        Logger.getDefaultLogger().info("FsDnLdr", "Enqueued file (replaced): $fileModel")
                        isQueueUpdated = true
                    }

                    else -> {
                        // Nothing is written and no downloader is scheduled for a row that is
                        // still pending or in progress.
                        Logger.getDefaultLogger().warn("FsDnLdr", "Downloading already enqueued: $prioritizedFile")
                    }
                }
            }
        }
        if (isQueueUpdated) ensureDownloaderRunning()
    }

    fun cancelDownload(fileItem: FileItem) {
        // This safe cast yields null for a missing operation but throws ClassCastException for any
        // other operation type.
        val download = fileItem.operation as OperationDownload?
        if (download != null) {
            // The operation's own path is used, not fileItem.path.
            cancelByPath(download.path)
        } else {
            Logger.getDefaultLogger().warn(
                "FsDnLdr",
                "Can't cancel downloading of file $fileItem : download operation does not exist"
            )
        }
    }

    fun cancelByPath(remoteFilePath: String) {
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { r: Realm ->
                val prioritizedFile = r
                    .where(FileDownloadModel::class.java)
                    .equalTo("sourcePath", remoteFilePath)
                    .findFirst()
                // An unknown path changes nothing. A known row is only flagged here, and no
                // running downloader is interrupted by this method.
                if (prioritizedFile != null) {
                    prioritizedFile.isCancelled = true
                }
            }
        }
    }

    fun getItemContent(fileItem: FileItem): Observable<FileItem> {
        // Each subscription creates a new FsDownloadSubscriber for the item's path.
        return Observable.create(FsDownloadSubscriber(fileItem.path))
    }

    // Marks every finished download of the directory as finalized
    fun finalizeDirectory(dirPath: String) {
        // Only DONE rows whose remoteDir exactly equals dirPath are changed. remoteDir was set
        // with parentPath in enqueue, so dirPath must match that form. Rows made FINALIZED can
        // later be replaced by enqueue.
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { r ->
                val dirItems = r.where(FileDownloadModel::class.java)
                    .equalTo("remoteDir", dirPath)
                    .equalTo("status", FileDownloadModel.Status.DONE.name)
                    .findAll()
                dirItems.forEach {
                    it.status = FileDownloadModel.Status.FINALIZED.name
                    Logger.getDefaultLogger().debug("FsDnLdr", "File status changed: $it")
                }
            }
        }
    }

    fun finalizeFile(filePath: String) {
        // Only a DONE row for this exact source path is changed. Rows in any other status are left
        // as they are.
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { r: Realm ->
                val item = r.where(FileDownloadModel::class.java)
                    .equalTo("sourcePath", filePath)
                    .equalTo("status", FileDownloadModel.Status.DONE.name)
                    .findFirst()
                if (item != null) {
                    item.status = FileDownloadModel.Status.FINALIZED.name
                    Logger.getDefaultLogger().debug("FsDnLdr", "File status changed: $item")
                }
            }
        }
    }

    /**
     * The executor is replaced by start after a shutdown and read under the object's lock.
     */
    private var executor: DownloadExecutor? = null
    private var statusSubscription: Disposable? = null
    /**
     * This is set and cleared by the executor hooks on the worker thread. It is atomic because
     * ensureDownloaderRunning reads it from other threads.
     */
    private val currentDownloader = AtomicReference<InternalDownloader?>(null)
    /**
     * This stays null until the first stop. A non-null, incomplete value blocks start.
     */
    private var stopSignal: CompletableSubject? = null

    /**
     * One thread and an unbounded queue, so downloaders run one at a time in submission order.
     */
    private inner class DownloadExecutor : ThreadPoolExecutor(
        1, 1, 0L,
        TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()
    ) {
        override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            (r as InternalDownloader).thread = t
            currentDownloader.set(r)
        }

        override fun afterExecute(r: Runnable, t: Throwable?) {
            super.afterExecute(r, t)
            // Clearing this after each task keeps a finished downloader out of the count in
            // ensureDownloaderRunning.
            currentDownloader.set(null)
        }
    }

    companion object
}
