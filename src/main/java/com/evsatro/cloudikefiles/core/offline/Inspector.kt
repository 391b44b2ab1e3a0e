/*
 * Drains the Realm queue of offline files marked PENDING, one at a time, and decides each file's
 * next sync status from backend metadata and the local copy. run opens a Realm for the worker
 * thread. inspect then loops: acquireNextPendingFile claims an item by setting it to INSPECTING,
 * inspectFile compares remote and local state, and setStatus writes the result. Failures are
 * turned into SYNC_ERROR or FATAL_SYNC_ERROR. Backend calls go through retryRequest, which retries
 * transient failures with sleeps that can be cancelled. Any status that needs follow-up work
 * triggers workerManager.startUpdater.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.cache.NetworkLogger
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.OperationMove
import com.evsatro.cloudikefiles.core.dto.OperationRename
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.filebrowser.DirectorySyncOnSubscribe
import com.evsatro.cloudikefiles.rest.RestApi
import com.evsatro.logging.Logger
import io.reactivex.Single
import io.realm.Realm
import okhttp3.OkHttpClient
import retrofit2.HttpException
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * inspectorId only labels log lines through TAG; workerManager is used to start the updater and,
 * after a detected rename, another inspector.
 */
class Inspector(
    private val inspectorId: Int,
    private val workerManager: OfflineWorkManager,
) : Runnable {

    companion object {}

    /**
     * Both are assigned only in run, so calling any method that uses them before run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var TAG: String
    private lateinit var realm: Realm

    /**
     * Reassigned on every loop iteration; setStatus and setSyncErrorStatusIfFileExists always act
     * on whichever item this currently holds.
     */
    private lateinit var currentFile: FileOfflineModel

    private val cancelled = AtomicBoolean(false)
    /**
     * If set, interrupting this thread also counts as cancellation in isCancelled; if null, only
     * the cancelled flag counts.
     */
    var thread: Thread? = null

    private fun getCore(): FileManager = FileManager.instance

    /**
     * Built on first backend call, so an inspector that finds no pending files never creates a
     * client.
     */
    private val httpClientLazy = lazy { getCore().createOkHttpClientBuilder().build() }

    private fun getHttpClient(): OkHttpClient = httpClientLazy.value

    private val evsatroServiceLazy = lazy {
        getCore()
            .createRetrofitBuilder()
            .client(getHttpClient())
            .build()
            .create(RestApi::class.java)
    }

    private fun getEvsatroService(): RestApi = evsatroServiceLazy.value

    override fun run() {
        TAG = "FsOfflineInsp-$inspectorId-"
        // The Realm is fetched inside run so it belongs to the worker thread, since Realm
        // instances are confined to the thread that opened them; finally closes it even when
        // inspect throws.
        realm = getCore().realm
        try {
            inspect()
        } finally {
            realm.close()
        }
    }

    private fun inspect() {
        Logger.getDefaultLogger().info(TAG, "File Sync Inspector started")
        try {
            while (!isCancelled) {
                // A null result means no PENDING item is eligible right now, which ends the loop.
                val fileOfflineItem = acquireNextPendingFile() ?: break
                try {
                    currentFile = fileOfflineItem
                    inspectFile()
                } catch (e: HttpException) {
                    Logger.getDefaultLogger().error(
                        TAG,
                        "Error inspecting item ${fileOfflineItem.remotePath}",
                        e
                    )
                    // A 401 stops the whole loop rather than just this item, and skips the status
                    // update, so the item stays INSPECTING.
                    if (e.code() == 401) {
                        Logger.getDefaultLogger().error(
                            TAG,
                            "Unauthorized caught for file '${fileOfflineItem.remotePath}';" +
                                    " breaking the loop",
                            e,
                        )
                        break
                    }
                    // Any other HTTP failure falls through to mark only this item as failed and
                    // move on to the next.
                    setSyncErrorStatusIfFileExists()
                } catch (e: UnknownHostException) {
                    Logger.getDefaultLogger().error(TAG, "UnknownHostException caught: ${e.message}", e)
                    NetworkLogger.logActiveNetwork()
                    setSyncErrorStatusIfFileExists()
                } catch (e: IOException) {
                    Logger.getDefaultLogger().error(TAG, "IOException caught: ${e.message}", e)
                    NetworkLogger.logActiveNetwork()
                    setSyncErrorStatusIfFileExists()
                } catch (e: Exception) {
                    Logger.getDefaultLogger().error(
                        TAG,
                        "Error inspecting item $fileOfflineItem; ${e.message}",
                        e
                    )
                    setSyncErrorStatusIfFileExists()
                }
            }
        } finally {
            Logger.getDefaultLogger().verbose(
                TAG,
                if (!isCancelled) "All files processed" else "Inspector cancelled/interrupted"
            )
            Logger.getDefaultLogger().info(TAG, "File Sync Inspector finished")
        }
    }

    /**
     * SYNC_ERROR is used when the local copy is still on disk, FATAL_SYNC_ERROR when it is gone.
     * Both go through setStatus, which writes nothing if cancelled or if the item was deleted.
     */
    private fun setSyncErrorStatusIfFileExists() {
        val file = File(currentFile.localPath)
        if (file.exists()) {
            setStatus(FileOfflineModel.Status.SYNC_ERROR)
        } else {
            setStatus(FileOfflineModel.Status.FATAL_SYNC_ERROR)
        }
    }

    /**
     * Gets backend metadata, mirrors it into the node tree, then picks a status. A 404 means the
     * remote file is missing unless a move or rename explains it. For an existing remote file, the
     * backend version and the local timestamp are compared against stored values.
     */
    private fun inspectFile() {
        Logger.getDefaultLogger().verbose(TAG, "Checking file $currentFile")
        var remoteFileExists: Boolean
        var remoteFileVersion: Long = 0
        // Kept so that, after a 404 and a refresh, a changed remotePath can be recognised as a
        // rename done by another thread.
        val currRemotePath = currentFile.remotePath
        try {
            val fileMeta = retryRequest(
                getEvsatroService().getMetadata(
                    getCore().token,
                    currentFile.remotePath,
                    false,
                    0,
                    0
                )
            )
            Logger.getDefaultLogger().verbose(TAG, fileMeta.toString())
            // On cancellation this returns before writing metadata or a status, leaving the item
            // INSPECTING.
            if (isCancelled || shouldSkip()) return
            if (fileMeta.isDeleted) {
                remoteFileExists = false
            } else {
                remoteFileExists = true
                remoteFileVersion = fileMeta.version
            }
            // Uses a separate Realm instance from FileManager, which use closes after the
            // transaction.
            FileManager.instance.realm.use {
                it.executeTransaction { realm ->
                    DirectorySyncOnSubscribe.upsertNode(fileMeta, realm)
                }
            }
        } catch (e: HttpException) {
            // An HttpException without a response cannot be classified, so it propagates to
            // inspect's error handling.
            val response = e.response() ?: throw e
            if (response.code() != 404) {
                throw e
            } else if (isMovingOrRenaming(currentFile)) {
                Logger.getDefaultLogger().verbose(
                    TAG,
                    "Re-inspect file because it is currently moving or renaming",
                )
                setStatus(FileOfflineModel.Status.PENDING)
                return
            } else {
                // refresh pulls in commits from other threads so currentFile shows its latest
                // remotePath.
                realm.refresh()
                if (currRemotePath != currentFile.remotePath) {
                    Logger.getDefaultLogger().verbose(
                        TAG,
                        "Re-inspect file because it was moved or renamed." +
                                " Old path: '$currRemotePath', new path: '${currentFile.remotePath}'",
                    )
                    setStatus(FileOfflineModel.Status.PENDING)
                    // Another inspector is started so the requeued item is picked up under its new
                    // path.
                    workerManager.startOneInspector()
                    return
                } else {
                    // A 404 with an unchanged path and no running operation is treated the same as
                    // a remote deletion.
                    remoteFileExists = false
                }
            }
        }
        val localFile = File(currentFile.localPath)
        if (remoteFileExists) {
            Logger.getDefaultLogger().verbose(TAG, "Remote file exists ${currentFile.remotePath}")
            if (localFile.exists()) {
                Logger.getDefaultLogger().verbose(
                    TAG,
                    "Local file exists ${localFile.absolutePath}"
                )
                Logger.getDefaultLogger().verbose(
                    TAG,
                    "File backend version is $remoteFileVersion; local version is ${currentFile.size}"
                )
                Logger.getDefaultLogger().verbose(
                    TAG,
                    "Local file lastModified is ${localFile.lastModified()}; " +
                            "stored timestamp is ${currentFile.lastModified}"
                )
                // The backend version is compared with the stored size field; for example version
                // 7 against stored 5 counts as a remote change.
                val remoteModified = remoteFileVersion > currentFile.size
                // Both sides are epoch milliseconds; any local modification time later than the
                // stored one counts as a local edit.
                val localModified = localFile.lastModified() > currentFile.lastModified
                // Both changed gives CONFLICT_DETECTED, only remote gives DOWNLOAD_REQUIRED, only
                // local gives UPLOAD_REQUIRED, and neither gives AVAILABLE.
                val status = when {
                    remoteModified && localModified -> {
                        Logger.getDefaultLogger()
                            .verbose(TAG, "Local and remote files both modified")
                        FileOfflineModel.Status.CONFLICT_DETECTED
                    }

                    remoteModified -> {
                        Logger.getDefaultLogger()
                            .verbose(TAG, "File on backend is newer than local file")
                        FileOfflineModel.Status.DOWNLOAD_REQUIRED
                    }

                    localModified -> {
                        Logger.getDefaultLogger()
                            .verbose(
                                TAG,
                                "Local file last modification time newer than that in database"
                            )
                        FileOfflineModel.Status.UPLOAD_REQUIRED
                    }

                    else -> {
                        Logger.getDefaultLogger()
                            .verbose(TAG, "Neither local file nor remote file modified")
                        FileOfflineModel.Status.AVAILABLE
                    }

                }
                setStatus(status)
                // The updater is started only when the new status asks for work.
                if (status != FileOfflineModel.Status.AVAILABLE) {
                    workerManager.startUpdater()
                }
            } else {// Local file does not exist
                Logger.getDefaultLogger()
                    .verbose(
                        TAG,
                        "Local file does not exist ${currentFile.localPath}"
                    )
                // A missing local copy always needs a download, whatever the versions say.
                setStatus(FileOfflineModel.Status.DOWNLOAD_REQUIRED)
                workerManager.startUpdater()
            }
        } else { // Remote file does not exist
            Logger.getDefaultLogger().verbose(TAG, "Remote file does not exist ${currentFile.remotePath}")
            // Reached when metadata reports isDeleted or on an unexplained 404.
            setStatus(FileOfflineModel.Status.DELETE_REQUIRED)
            workerManager.startUpdater()
        }
    }

    /**
     * Skipping on cancel keeps a stopping inspector from writing. The isValid check avoids writing
     * to an object that another thread has deleted from Realm.
     */
    private fun setStatus(newStatus: FileOfflineModel.Status) {
        if (isCancelled) return
        if (!currentFile.isValid) return
        realm.executeTransaction {
            currentFile.status = newStatus.name
            Logger.getDefaultLogger().verbose(TAG, "File status changed: $currentFile")
        }
    }

    /**
     * Query and claim run in one write transaction, and Realm serialises write transactions. So
     * two inspectors cannot both move the same item from PENDING to INSPECTING. Items are tried
     * oldest queuedAt first.
     */
    private fun acquireNextPendingFile(): FileOfflineModel? {
        Logger.getDefaultLogger().verbose(TAG, "Acquiring next pending file")
        // refresh makes commits from other threads visible before querying.
        realm.refresh()
        var item: FileOfflineModel? = null
        realm.executeTransaction { realm ->
            val pendingOfflineItemList = realm.where(FileOfflineModel::class.java)
                .equalTo("status", FileOfflineModel.Status.PENDING.name)
                .sort("queuedAt")
                .findAll()
            for (pendingItem in pendingOfflineItemList) {
                if (!isMovingOrRenaming(pendingItem)) {
                    item = pendingItem
                    break
                }
            }
            if (item != null) {
                // The !! is needed because item is a local var captured by the lambda, which
                // Kotlin cannot smart-cast.
                item!!.status = FileOfflineModel.Status.INSPECTING.name
                Logger.getDefaultLogger().verbose(TAG, "File status changed: $item")
            }
        }
        return item
    }

    /**
     * Only an unfinished move or rename on exactly this remotePath blocks inspection; other
     * operation types are ignored.
     */
    private fun isMovingOrRenaming(item: FileOfflineModel): Boolean {
        val operation = FileManager.operations.getOperation(item.remotePath)
        return if (operation != null && !operation.isDone &&
            (operation is OperationMove || operation is OperationRename)
        ) {
            Logger.getDefaultLogger()
                .verbose(TAG, "File currently under operation $operation; $item")
            true
        } else {
            false
        }
    }

    /**
     * Makes up to 1 + maxRetries attempts, so 4 with three entries in retryDelays. Before attempt
     * n+1 it waits retryDelays[n-1] seconds. For example, four IOExceptions go through retryCount
     * 0, 1, 2, 3, the loop exits at 4, and the last exception is thrown. A 401 or 404 is thrown at
     * once. Exception types not caught here propagate on the first occurrence.
     */
    private fun <T> retryRequest(single: Single<T>): T {
        var retryCount = 0
        var latestException: Throwable? = null
        do {
            try {
                if (retryCount > 0) {
                    val delay = retryDelays[retryCount - 1]
                    Logger.getDefaultLogger().warn(
                        TAG,
                        "Delay retry by $delay second(s) for backend request"
                    )
                    // Cancellation during the wait aborts the request with CheckCancelledException
                    // instead of retrying.
                    if (sleepWithCancellation(delay)) throw CheckCancelledException()
                }
                try {
                    return single.blockingGet()
                } catch (e: RuntimeException) {
                    // blockingGet wraps checked errors in a RuntimeException; throwing the cause
                    // lets the HttpException and IOException catches below match it.
                    e.cause?.let {
                        Logger.getDefaultLogger().verbose(TAG, "Unwrapping exception $e to ${e.cause}")
                        throw it
                    } ?: throw e
                }
            } catch (e: HttpException) {
                if (e.code() == 401 ||
                    e.code() == 404
                ) {
                    Logger.getDefaultLogger().warn(
                        TAG,
                        "SingleWrapper caught HttpException ${e.code()} for file $currentFile; " +
                                "do not retry"
                    )
                    throw e
                } else {
                    Logger.getDefaultLogger().error(
                        TAG,
                        "SingleWrapper caught HttpException: ${e.message}", e
                    )
                    latestException = e
                }
            } catch (e: UnknownHostException) {
                Logger.getDefaultLogger().warn(
                    TAG,
                    "SingleWrapper caught UnknownHostException; probably internet connection lost;" +
                            " retry in hope connection will be restored soon: ${e.message}"
                )
                // The counter is incremented here because continue jumps straight to the loop
                // condition and skips the increment at the end of the body.
                retryCount++
                latestException = e
                continue
            } catch (e: IOException) {
                Logger.getDefaultLogger().error(
                    TAG,
                    "SingleWrapper caught ${e::class.java.simpleName} '${e.message}';" +
                            " retry count $retryCount", e
                )
                latestException = e
            }
            retryCount++
        } while (retryCount <= maxRetries)
        throw latestException!!
    }

    /**
     * Three one-second waits, which together fix the number of retries.
     */
    private val retryDelays = listOf(1L, 1L, 1L)

    private val maxRetries = retryDelays.size

    private fun sleepWithCancellation(seconds: Long): Boolean {
        // The range is inclusive, so one second runs 101 ten-millisecond steps. Cancellation is
        // checked after each step, so the delay ends within about 10 ms of a cancel.
        for (i in 0..(seconds * 100)) {
            Thread.sleep(10)
            if (isCancelled) {
                Logger.getDefaultLogger().verbose(
                    TAG,
                    "Cancel detected while sleeping for delay"
                )
                return true
            }
        }
        return false
    }

    /**
     * True when the cancelled flag is set or when the assigned thread has been interrupted.
     */
    val isCancelled get() = cancelled.get() || thread?.isInterrupted == true

    /**
     * Always false, so the check after fetching metadata in inspectFile depends only on
     * isCancelled.
     */
    private fun shouldSkip() = false
}
