/*
 * Keeps a Realm-backed queue of FileUploadModel records and drains it with FileUploadWorker tasks
 * on a single-thread executor. The enqueue methods check file names and write records in chunked
 * transactions. They pass URI-based records to UploadCacheStreamer and then wake the executor
 * through runNextUploader. Call start() before uploads can run: it builds the executor, starts the
 * streamer and calls runNextUploader on every networkStateSubject emission. stop() shuts the
 * executor down but keeps the records, and completeFile, finalizeFile, finalizeDirectory and
 * cancelUpload change record state in place.
 */
package com.evsatro.cloudikefiles.core.upload

import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.evsatro.cloudikefiles.cache.ExecutorCompletable
import com.evsatro.cloudikefiles.cache.isNullMismatch
import com.evsatro.cloudikefiles.cache.validateFileName
import com.evsatro.cloudikefiles.cache.withTrailingSlash
import com.evsatro.cloudikefiles.cache.isNullMismatch
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.core.upload.event.UploaderEvent
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.SingleSubject
import io.realm.Realm
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.disposables.CompositeDisposable

/*
    Пополняет очередь файлов на выгрузку в фоновом потоке.
    При активизации или выключении соединения с облаком по сигналу из networkStateSubject
    проверяет очередь и при необходимости запускает новую выгрузку.
    Создает и запускает загрузчики (FileUploadWorker).
    Пополнение начинается с момента вызова start и заканчивается после вызова stop.
 */
class FileUploader {

    companion object {
        private const val LOG_TAG = "FsUpLdr"
        private val PERMISSIONS = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * Stored in each record by name (model.overwriteMode), so renaming a constant changes what is
     * written to Realm.
     */
    enum class OverwriteMode { NOT_OVERWRITE, OVERWRITE, UPDATE }

    /**
     * Null until the first start(); a shut-down executor is never restarted, and start() replaces
     * it with a new one.
     */
    private var executor: UploadExecutor? = null
    /**
     * Set in beforeExecute and cleared in afterExecute, so it holds the worker that is running
     * right now, or null between tasks.
     */
    private val activeUploader = AtomicReference<FileUploadWorker?>(null)
    /**
     * Null before the first stop(). Once created, it completes only when the executor has
     * terminated, and start() throws while it is still pending.
     */
    private var stopSubject: CompletableSubject? = null
    private var stopDisposable: Disposable? = null
    /**
     * Subscription to the network state stream. It is null or disposed while the uploader is
     * stopped, and start() resubscribes only in that case, so repeated starts do not add duplicate
     * subscriptions.
     */
    private var startDisposable: Disposable? = null
    /**
     * Holds the background enqueue jobs from enqueueFilesFromUris and enqueueFilesFromPaths;
     * stop() clears it, which disposes the jobs that are still running.
     */
    private val disposables = CompositeDisposable()
    private val cache = UploadCacheStreamer(this)

    /**
     * Shared with every FileUploadWorker created in runNextUploader, which report through it; the
     * default event is what subscribers see before any worker has emitted.
     */
    private val uploadStatusInternal =
            BehaviorSubject.createDefault(UploaderEvent("", 1F, true, false, null, 0))
    /**
     * Because the source is a BehaviorSubject, each new subscriber first gets the latest event,
     * delivered on the Android main thread.
     */
    private val uploadStatus = uploadStatusInternal.observeOn(AndroidSchedulers.mainThread())
    fun getUploadStatus() = uploadStatus

    /**
     * Инициализирует загрузку файлов.
     */
    @Synchronized
    fun start() {
        Logger.getDefaultLogger().info(LOG_TAG, "Uploader starting")
        // Throws if an earlier stop() is still waiting for the executor to terminate; callers
        // should wait for the Completable that stop() returns.
        stopSubject?.let { if (!it.hasComplete()) throw IllegalStateException("File uploader did not stopped yet") }
        // True when there is no executor or the old one is shut down or terminating.
        if (executor?.run { isShutdown || isTerminating } != false) {
            //НЕ переиспользуем старый экзекутор! см. shutdownNow
            executor = UploadExecutor()
        }
        if (startDisposable?.isDisposed != false) {
            val networkStateSubject = FileManager.instance.networkStateSubject
            // Each network state emission re-checks the queue, so uploads resume when connectivity
            // changes without the caller doing anything.
            startDisposable = networkStateSubject.subscribe { runNextUploader() }
        }
        cache.start()
    }

    /**
     * Загрузка будет остановлена, но записи в очереди останутся.
     * Дождится остановки загрузчиков
     */
    @Synchronized
    fun stop(): Completable {
        Logger.getDefaultLogger().debug(LOG_TAG, "Uploader is stopping")
        // Disposes background enqueue jobs that are still in flight before the streamer and
        // executor are stopped.
        disposables.clear()
        val completable = cache.stop()
        // A second stop() while one is in progress skips this block and returns the same pending
        // stopSubject.
        if (stopSubject?.hasComplete() != false) {
            startDisposable?.dispose()
            stopSubject = CompletableSubject.create()

            if (executor?.isShutdown != false) {
                Logger.getDefaultLogger().info(LOG_TAG, "Uploader executor already stopped")
                // With no executor, or one already shut down, there is nothing to wait for, so the
                // stop completes at once.
                stopSubject?.onComplete()
            }
            else {
                //Ждет когда завершится
                stopDisposable = Completable.create(ExecutorCompletable(executor!!))
                        .subscribe(this::onExecutorStopped)
                //Не ждет когда завершится
                executor!!.shutdownNow()
            }
        }
        // Completes only after both the executor has terminated and the cache streamer's stop
        // Completable has completed.
        return stopSubject!!.mergeWith(completable)
    }

    /**
     * Runs once the executor has terminated and completes stopSubject, which lets start() run
     * again.
     */
    private fun onExecutorStopped() {
        Logger.getDefaultLogger().info(LOG_TAG, "Uploader executor stopped")
        stopSubject?.onComplete()
    }

    /*
        Если нет действующих загрузчиков, либо их количество меньше 2, запускает новый.
     */
    @Synchronized
    fun runNextUploader() {
        // Counts the running worker only if it has not been cancelled, so a cancelled worker that
        // is still finishing does not block a replacement.
        val activeUploaders =
                (if (activeUploader.get()?.isCancelled()?.not() == true) 1 else 0)
        if (activeUploaders == 1) {
            Logger.getDefaultLogger().info(LOG_TAG, "Active uploader found")
        }
        executor?.takeIf { !it.isShutdown }?.let { executor ->
            val queuedUploaders = executor.queue.count { !(it as FileUploadWorker).isCancelled() }
            val uploaderNumber = activeUploaders + queuedUploaders
            Logger.getDefaultLogger().info(LOG_TAG, "Number of uploaders: $uploaderNumber")
            //если на выходе в очереди значится еще 1 uploader, то значит был cancel и можно запускать еще один
            if (uploaderNumber < 2) {
                executor.execute(FileUploadWorker(uploadStatusInternal))
            }
        }
    }

    /**
     * Runs synchronously on the calling thread, including the Realm transaction and
     * runNextUploader.
     */
    fun enqueueFile(localPath: String, destDirPath: String,
                    overwriteMode: OverwriteMode): EnqueueResult {
        val sourceFile = SourceFile.fromFile(localPath, destDirPath, null, overwriteMode)
        return enqueueSourceFiles(listOf(sourceFile))
    }

    fun enqueueFilesFromUris(fileUris: List<Uri>, destDirPath: String,
                             overwriteMode: OverwriteMode): Single<EnqueueResult> {
        // Callers receive the result through this subject, while the actual work runs on the IO
        // scheduler.
        val result = SingleSubject.create<EnqueueResult>()
        disposables.add(Single.create<EnqueueResult> {
            val sourceFiles = ArrayList<SourceFile>(fileUris.size)
            fileUris.forEach {
                // The permission is taken before the record is written so the URI stays readable
                // after a restart; a failure is only logged and the file is still enqueued.
                takePersistablePermission(it, FLAG_GRANT_READ_URI_PERMISSION)
                // Throws IllegalArgumentException when no name can be read from the URI, which
                // fails the whole batch through onError.
                sourceFiles.add(SourceFile.fromUri(it, destDirPath,
                        null, overwriteMode))
            }
            it.onSuccess(enqueueSourceFiles(sourceFiles))
        }.subscribeOn(Schedulers.io())
                .subscribe({ result.onSuccess(it) }, {
                    Logger.getDefaultLogger().error(LOG_TAG, "Error enqueueing files from uris", it)
                    result.onError(it)
                }))
        return result
    }

    fun enqueueFilesFromPaths(filePaths: List<String>, destDirPath: String,
                              overwriteMode: OverwriteMode): Single<EnqueueResult> {
        val result = SingleSubject.create<EnqueueResult>()
        disposables.add(Single.create<EnqueueResult> {
            val sourceFiles = ArrayList<SourceFile>(filePaths.size)
            filePaths.forEach {
                sourceFiles.add(SourceFile.fromFile(it, destDirPath,
                        null, overwriteMode))
            }
            it.onSuccess(enqueueSourceFiles(sourceFiles))
        }.subscribeOn(Schedulers.io())
                .subscribe({ result.onSuccess(it) }, {
                    Logger.getDefaultLogger().error(LOG_TAG, "Error enqueueing files from paths", it)
                    result.onError(it)
                }))
        return result
    }

    /**
     * Returns false instead of throwing when the provider does not grant a persistable permission.
     */
    private fun takePersistablePermission(uri: Uri, flags: Int): Boolean {
        return try {
            val context = FileManager.appContext
            context.contentResolver.takePersistableUriPermission(uri, flags)
            Logger.getDefaultLogger().info(LOG_TAG, "Persistable uri permission taken for uri: '$uri'")
            true
        } catch (e: SecurityException) {
            Logger.getDefaultLogger().info(LOG_TAG, "Can't take persistable uri permission for uri '$uri'", e)
            false
        }
    }

    private data class EnqueueTransResult(val remoteFilePath: String, val isQueueUpdated: Boolean,
                                          val newManagedModel: FileUploadModel?)

    /**
     * Returns null when the destination name is acceptable; otherwise it wraps the validator's
     * message together with the source's URI, path and name.
     */
    private fun validateFileName(sourceFile: SourceFile): InvalidFileNameException? {
        val fileName = sourceFile.destName
        val message = validateFileName(fileName)
        return if (message != null) {
            InvalidFileNameException(message, sourceFile.localUri, sourceFile.localPath, fileName)
        } else null
    }

    /**
     * Each chunk of up to 50 files gets its own transaction; for example, 120 files are written in
     * three transactions of 50, 50 and 20.
     */
    private fun enqueueSourceFiles(sourceFiles: List<SourceFile>): EnqueueResult {
        val errorList = ArrayList<Exception>()
        //Формируется список отформатированных путей файлов ресурсов
        val remotePaths = ArrayList<String>(sourceFiles.size)
        //В массиве из одного элемента, чтоб из лямбды можно было менять значение
        val isQueueUpdated = booleanArrayOf(false)
        sourceFiles.chunked(50)
                .forEach { chunk ->
                    val validChunk = ArrayList<SourceFile>()
                    chunk.forEach {
                        val error = validateFileName(it)
                        // Files with invalid names are left out of the transaction and out of
                        // remotePaths, and only appear in errorList.
                        if (error == null) validChunk += it
                        else errorList += error
                    }
                    FileManager.instance.realm.use {
                        val cachingModels = ArrayList<FileUploadModel>()
                        it.executeTransaction { r ->
                            enqueueChunkInRealm(validChunk, this, remotePaths,
                                    isQueueUpdated, cachingModels, r)
                        }
                        // Streaming starts after the transaction has committed and while the Realm
                        // is still open, so the managed models it receives are persisted and still
                        // valid.
                        cachingModels.forEach { m -> cache.startStreaming(m) }
                    }
                }
        if (isQueueUpdated[0]) {
            runNextUploader()
        }
        // remotePaths also holds destination paths of files that were already queued and therefore
        // not re-added.
        return EnqueueResult(errorList, remotePaths)
    }

    /**
     * Appends to the caller's lists in chunk order and ORs each file's queue-updated flag into the
     * shared one-element array.
     */
    private fun enqueueChunkInRealm(
            chunk: List<SourceFile>,
            uploader: FileUploader,
            fullDestPathList: ArrayList<String>,
            isQueueUpdated: BooleanArray,
            cachingModels: ArrayList<FileUploadModel>,
            r: Realm) {
        chunk.forEach { sourceFile ->
            val transactionResult = uploader.enqueueSourceFile(sourceFile, r)
            fullDestPathList += transactionResult.remoteFilePath
            isQueueUpdated[0] = isQueueUpdated[0] or transactionResult.isQueueUpdated
            // Only records that still need their URI content copied to the cache go to the
            // streamer; local-path records start as PENDING.
            if (transactionResult.newManagedModel?.status ==
                    FileUploadModel.Status.CACHING.name) {
                cachingModels +=
                    transactionResult.newManagedModel!!
            }
        }
    }

    private fun enqueueSourceFile(sourceFile: SourceFile, r: Realm): EnqueueTransResult {
        // Rejects a SourceFile unless isNullMismatch accepts its localPath and localUri pair; both
        // factories below set exactly one of the two.
        if (!isNullMismatch(sourceFile.localPath, sourceFile.localUri))
            throw IllegalArgumentException("Only one of localPath and localUri must be non-null")
        var queueUpdated: Boolean
        val dirPath = sourceFile.destDirPath
        val destPath = dirPath.withTrailingSlash() + sourceFile.destName
        // Records are identified by destPath, so enqueuing the same destination twice hits this
        // lookup.
        val existingModel = r.where(FileUploadModel::class.java)
                .equalTo("destPath", destPath).findFirst()
        val model = FileUploadModel()
        model.destPath = destPath
        model.destDirectory = sourceFile.destDirPath
        model.sourcePath = sourceFile.localPath
        model.tempPath = sourceFile.localUri?.toString()
        // URI sources report size 0 and use the enqueue time as their modification time (see
        // fromUri).
        model.size = sourceFile.fileSize
        model.uploadedSize = sourceFile.fileLastModified //use as modification time
        model.status = if (model.tempPath == null) FileUploadModel.Status.PENDING.name
            else FileUploadModel.Status.CACHING.name
        model.overwriteMode = sourceFile.overwriteMode.name
        model.timestamp = System.currentTimeMillis()
        val managedModel: FileUploadModel?
        if (existingModel != null && (arrayOf(FileUploadModel.Status.DONE.name,
                        FileUploadModel.Status.FINALIZED.name).contains(existingModel.status)
                || existingModel.isCached)) {
            // Переназначаю таймстемп, чтобы upload queue не перепрыгивал выше
            model.queuedAt = existingModel.queuedAt
            existingModel.deleteFromRealm()
            managedModel = r.copyToRealm(model)
            Logger.getDefaultLogger().info(LOG_TAG, "Enqueued file (replaced): $managedModel")
            queueUpdated = true
        } else if (existingModel != null) {
            // A record still in progress for this destination is left as is, and nothing new is
            // written.
            Logger.getDefaultLogger().error(LOG_TAG, "Uploading already enqueued: $existingModel")
            queueUpdated = false
            managedModel = null
        } else {
            managedModel = r.copyToRealm(model)
            Logger.getDefaultLogger().info(LOG_TAG, "Enqueued file: $managedModel")
            queueUpdated = true
        }
        managedModel?.let {
            if (it.status == FileUploadModel.Status.CACHING.name) {
                // For CACHING records remoteId holds the cache file path the streamer copies to.
                it.remoteId = UploadCacheStreamer.cacheFilePath(it)
            }
        }
        return EnqueueTransResult(destPath, queueUpdated, managedModel)
    }

    /**
     * Only sets the isCancelled flag on every record with this destPath; stopping the running work
     * is left to the code that reads the flag.
     */
    fun cancelUpload(remotePath: String) {
        FileManager.instance.realm.use { r ->
            r.executeTransaction {
                it.where(FileUploadModel::class.java).equalTo("destPath", remotePath).findAll()
                    .forEach { m -> m.isCancelled = true }
            }
        }
    }

    fun completeFile(fullDestPath: String) {
        FileManager.instance.realm.use { r ->
            r.executeTransaction { completeFileInRealm(fullDestPath, r) }
        }
    }

    /**
     * Marks the record as cached, so a later enqueue to the same destPath replaces it. It deletes
     * the cache copy and gives back the URI read permission taken at enqueue time; a failed
     * release is logged and not rethrown.
     */
    private fun completeFileInRealm(fullDestPath: String, r: Realm) {
        val uploadModel = r.where(FileUploadModel::class.java)
            .equalTo("destPath", fullDestPath).findFirst()
        uploadModel?.let {
            val m = uploadModel
            m.isCached = true
            File(UploadCacheStreamer.cacheFilePath(m)).delete()
            m.tempPath?.let { tempPath ->
                    try {
                        val context = FileManager.appContext
                        context.contentResolver.releasePersistableUriPermission(
                            Uri.parse(tempPath), FLAG_GRANT_READ_URI_PERMISSION
                        )
                        Logger.getDefaultLogger().info(LOG_TAG, "Persistable uri permission " +
                                "released for model $m")
                    } catch (e: Exception) {
                        Logger.getDefaultLogger().info(LOG_TAG, "Error releasing " +
                                "persistable uri permission for model $m", e)
                    }
            }
        }
    }

    /**
     * errorList holds one InvalidFileNameException per rejected name; remotePaths holds the
     * destination of every accepted file, in input order.
     */
    data class EnqueueResult(val errorList: List<Exception>, val remotePaths: List<String>)

    fun getUploadQueue(sort: FileTreeBrowser.Sort): Observable<List<FileItem>> {
        /**
         * Each list emitted by UploadQueueSource is re-sorted into a new list with the chosen
         * comparator.
         */
        return Observable.create(UploadQueueSource())
                .map { list -> sortQueue(sort, list) }
    }

    private fun sortQueue(sort: FileTreeBrowser.Sort, items: List<FileItem>): List<FileItem> {
        return items.sortedWith(sort.comparator)
    }

    fun finalizeDirectory(dirPath: String) {
        FileManager.instance.realm.use { r ->
            r.executeTransaction { finalizeDirectoryInRealm(dirPath, r) }
        }
    }

    /**
     * Matches destDirectory exactly as it was stored at enqueue time, with no trailing-slash
     * normalisation. Subdirectories are not included, and records in any status other than DONE
     * are left unchanged.
     */
    private fun finalizeDirectoryInRealm(dirPath: String, r: Realm) {
        val doneModels = r.where(FileUploadModel::class.java)
                .equalTo("destDirectory", dirPath)
                .equalTo("status", FileUploadModel.Status.DONE.name).findAll()
        doneModels.forEach {
            it.status = FileUploadModel.Status.FINALIZED.name
            Logger.getDefaultLogger().warn(LOG_TAG, "File status changed: $it")
        }
    }

    fun finalizeFile(filePath: String) {
        FileManager.instance.realm.use { r ->
            r.executeTransaction { finalizeFileInRealm(filePath, r) }
        }
    }

    /**
     * Only a DONE record becomes FINALIZED; records in any other status, or a missing record, are
     * left as they are.
     */
    private fun finalizeFileInRealm(filePath: String, r: Realm) {
        val doneModel = r.where(FileUploadModel::class.java)
                .equalTo("destPath", filePath)
                .equalTo("status", FileUploadModel.Status.DONE.name).findFirst()
        doneModel?.let {
            it.status = FileUploadModel.Status.FINALIZED.name
            Logger.getDefaultLogger().warn(LOG_TAG, "File status changed: $it")
        }
    }

    /**
     * Exactly one of localPath and localUri is set. destName is the final file name, and
     * destDirPath is stored as given.
     */
    private data class SourceFile(val localPath: String?, val localUri: Uri?, val fileSize: Long,
                                  val fileLastModified: Long, val destDirPath: String, val destName: String,
                                  val overwriteMode: OverwriteMode) {
        companion object {
            fun fromFile(filePath: String, destDirPath: String,
                         destName: String?, overwriteMode: OverwriteMode): SourceFile {
                val file = File(filePath)
                val fileSize = file.length()
                val lastModified = file.lastModified()
                // When no explicit name is given, the local file's own name is used.
                val name = if (destName != null) destName else file.name
                return SourceFile(filePath, null, fileSize, lastModified,
                        destDirPath, name, overwriteMode)
            }

            fun fromUri(fileUri: Uri, destDirPath: String,
                        destName: String?, overwriteMode: OverwriteMode): SourceFile {
                val context = FileManager.appContext
                val documentFile = DocumentFile.fromSingleUri(context, fileUri)
                // The URI's own modification time is not read; the enqueue time is used instead.
                val lastModified = System.currentTimeMillis()
                val name = destName ?: documentFile?.name
                if (name == null) {
                    throw IllegalArgumentException("Can't retrieve file name from Uri: $fileUri")
                }
                return SourceFile(null, fileUri, 0, lastModified,
                        destDirPath, name, overwriteMode)
            }
        }
    }

    /**
     * One core thread, one maximum thread and an unbounded queue, so workers run strictly one
     * after another in submission order.
     */
    private inner class UploadExecutor :
            ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()) {

        override fun beforeExecute(thread: Thread, r: Runnable) {
            super.beforeExecute(thread, r)
            (r as FileUploadWorker).setUploadThread(thread)
            activeUploader.set(r)
        }

        override fun afterExecute(r: Runnable, t: Throwable?) {
            super.afterExecute(r, t)
            // Cleared even when the worker throws, because afterExecute runs in both cases, so a
            // failed worker does not keep counting as active.
            activeUploader.set(null)
        }
    }
}
