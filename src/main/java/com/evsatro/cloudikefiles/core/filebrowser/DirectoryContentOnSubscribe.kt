/*
 * Streams one folder's contents as a list of FileItem, rebuilt from the local Realm database
 * whenever something relevant changes. On subscribe it starts its own HandlerThread. It merges
 * five Realm queries for the folder with two in-memory change streams, and each signal from any of
 * them leads to a full rebuild by buildFileItems, which ignores the signal's value. Results reach
 * the emitter on the main thread. Cancelling disposes the chain and stops the thread and its
 * scheduler, which subscribe must first assign.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import android.os.HandlerThread
import com.evsatro.cloudikefiles.cache.QueryObservable
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.CacheEntry
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.logging.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

internal class DirectoryContentOnSubscribe(
        private val dirPath: String
) : ObservableOnSubscribe<List<FileItem>> {
    private lateinit var handlerThread: HandlerThread
    private lateinit var scheduler: Scheduler

    private lateinit var disposable: Disposable

    /**
     * Behaves as a plain HandlerThread; it only adds debug log lines when its loop starts and when
     * quitSafely is called.
     */
    private class LoggingHandlerThread(name: String) : HandlerThread(name) {
        override fun run() {
            Logger.getDefaultLogger().debug("FsDirBuilder", "Thread $name started")
            super.run()
        }

        override fun quitSafely(): Boolean {
            val ret = super.quitSafely()
            Logger.getDefaultLogger().debug("FsDirBuilder", "Thread $name finishing")
            return ret
        }
    }
    override fun subscribe(emitter: ObservableEmitter<List<FileItem>>) {
        handlerThread = LoggingHandlerThread("DirectoryContentOnSubs-background").apply { start() }
        // The looper exists only once the thread has started, so start() in the line above must
        // come first.
        scheduler = AndroidSchedulers.from(handlerThread.looper)

        // Any emission from any of the seven sources reaches map, which discards the value and
        // rebuilds the whole list. LATEST backpressure keeps only the newest pending signal while
        // the main thread is busy, so a burst of changes gives fewer rebuilds. Errors are only
        // logged and never passed to the emitter, so the subscriber sees no terminal event from
        // this chain.
        disposable = listOf(
                Observable.create(QueryObservable({
                    realm -> realm.where(FileEntity::class.java).equalTo("parentPath", dirPath).findAll() })),
                Observable.create(QueryObservable({
                    realm -> realm.where(FileUploadModel::class.java).equalTo("destDirectory", dirPath).findAll() })),
                Observable.create(QueryObservable({
                    realm -> realm.where(FileDownloadModel::class.java).equalTo("remoteDir", dirPath).findAll() })),
                Observable.create(QueryObservable({
                    realm -> realm.where(FileOfflineModel::class.java).equalTo("remoteDir", dirPath).findAll() })),
                Observable.create(QueryObservable({
                    realm -> realm.where(CacheEntry::class.java).equalTo("directory", dirPath).findAll() })),
                FileManager.browser.changes,
                FileManager.operations.changeSubject
        ).let { Observable.merge(it) }
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .toFlowable(BackpressureStrategy.LATEST)
                .map { buildFileItems() }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
               { emitter.onNext(it) },
                { Logger.getDefaultLogger().error("FsDirBuilder", "Error occurred", it) },
                { Logger.getDefaultLogger().warn("FsDirBuilder", "onComplete should NOT happen") }
        )

        // Teardown order: dispose first so no further rebuilds are scheduled, then let the looper
        // finish messages already due, then shut the scheduler down.
        emitter.setCancellable {
            disposable.dispose()
            handlerThread.quitSafely()
            scheduler.shutdown()
        }
    }

    /**
     * Builds the list in one Realm transaction, keyed by path in an insertion-ordered map.
     * Directory entries go in first and uploads may add new keys, but downloads, offline models
     * and cache entries only change paths already present. An entity at /a/x plus an upload to
     * /a/y gives two items, while a download with sourcePath /a/z is dropped. Replacing a value
     * keeps its key's place, so output follows first insertion.
     */
    private fun buildFileItems(): List<FileItem> {
        val outputMap = mutableMapOf<String, FileItem>()
        val operations = FileManager.operations.getOperations()
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction {
                val queryFileModels = it.where(FileEntity::class.java)
                        .equalTo("parentPath", dirPath)
                        .findAll()
                for (itemModel in queryFileModels)
                    outputMap[itemModel.path] = FileItem.fromEntity(itemModel,
                            operations[itemModel.path]?.operation)

                // Realm's not() negates only the condition after it, so this keeps uploads to this
                // folder that are not cancelled and not FINALIZED; the download query reads the
                // same way.
                val queryUpload = it.where(FileUploadModel::class.java)
                        .equalTo("destDirectory", dirPath)
                        .equalTo("isCancelled", false).not()
                        .equalTo("status", FileUploadModel.Status.FINALIZED.name)
                        .findAll()
                for (model in queryUpload) {

                    outputMap[model.destPath] = outputMap[model.destPath]
                            ?.let { FileItem.withUpload(it, model) }
                            ?: FileItem.fromUpload(model)
                }
                val queryDownload = it.where(FileDownloadModel::class.java)
                        .equalTo("remoteDir", dirPath)
                        .equalTo("isCancelled", false).not()
                        .equalTo("status", FileDownloadModel.Status.FINALIZED.name)
                        .findAll()
                for (model in queryDownload) {
                    outputMap[model.sourcePath]?.let { item ->
                        outputMap[model.sourcePath] = FileItem.withDownload(item, model)
                    }
                }
                val queryOffline = it.where(FileOfflineModel::class.java)
                        .equalTo("remoteDir", dirPath)
                        .not()
                        .`in`("status", arrayOf(FileOfflineModel.Status.DELETE_REQUIRED.name,
                                FileOfflineModel.Status.DELETING.name))
                        .findAll()
                for (model in queryOffline) {
                    outputMap[model.remotePath]?.let { item ->
                        outputMap[model.remotePath] = FileItem.withOfflineModel(item, model)
                    }
                }
                val queryCache = it.where(CacheEntry::class.java).equalTo("directory", dirPath)
                        .findAll()
                // The cache path is attached only when the item's version equals the entry's size.
                for (entry in queryCache) {
                    outputMap[entry.path]?.let { item ->
                        // Check validity
                        if (item.version == entry.size)
                            outputMap[entry.path] = FileItem.withCachePath(item, entry.cachePath)
                    }
                }
            }
        }
        return outputMap.values.toList()
    }

}
