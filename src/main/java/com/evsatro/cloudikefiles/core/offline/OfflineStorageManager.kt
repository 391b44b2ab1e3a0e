/*
 * Coordinates offline copies of remote files. Each offline file is a FileOfflineModel row in Realm
 * that links a remote path to a local cache path and carries a sync status string. Adding,
 * removing and reassigning a file change that row inside a Realm transaction and keep a local file
 * observer and a remote watch in step with it, then trigger syncScheduler. Removal never deletes
 * the row directly: it sets DELETE_REQUIRED, which is why the lookups for live models exclude that
 * status. Most mutating methods are @Synchronized on the manager, so they do not interleave with
 * each other.
 */
package com.evsatro.cloudikefiles.core.offline

import android.util.Log
import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.cloudikefiles.cache.withTrailingSlash
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status.AVAILABLE
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status.CONFLICT_DETECTED
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status.DELETE_REQUIRED
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status.DOWNLOAD_REQUIRED
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status.FATAL_SYNC_ERROR
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status.PENDING
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status.SYNC_ERROR
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status.UPLOAD_REQUIRED
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.realm.Realm
import java.io.File
import java.util.UUID

/**
 * This is an intermediate entry point for all offline storage-related functionality.
 */
class OfflineStorageManager {
    /**
     * These three collaborators move together: every model created or destroyed here also adds or
     * removes both a local observer and a remote watch.
     */
    val localWatcher = LocalFileWatcher()
    internal val remotePathIndex = RemoteObserverRegistry()
    val syncScheduler = OfflineWorkManager()

    @Synchronized
    fun addFile(fileItem: FileItem) {
        Logger.getDefaultLogger().info(TAG, "Adding file $fileItem")

        // Only plain files can be stored offline; a directory fails before any path is generated
        // or any transaction is opened.
        if (fileItem.isDirectory)
            throw IllegalArgumentException("Can't add directory to offline storage: $fileItem")

        val localPath = createLocalCachePath(fileItem)

        FileManager.instance.realm.use {
            it.executeTransaction { realm ->
                val existing = realm.where(FileOfflineModel::class.java)
                    .equalTo(FileOfflineModel::remotePath.name, fileItem.path)
                    .not().equalTo(FileOfflineModel::status.name, DELETE_REQUIRED.name)
                    .findFirst()
                // A live model for the same remote path is discarded first, so this call leaves at
                // most one non-deleted model for that path. The replacement gets the freshly
                // generated local path instead of reusing the old one.
                if (existing != null) {
                    Logger.getDefaultLogger().debug(TAG, "Existing offline model found - discarding")
                    destroyOfflineModel(existing)
                }
                createOfflineModel(fileItem, localPath, realm)
            }
        }
    }

    @Synchronized
    fun removeFile(fileItem: FileItem) {
        Logger.getDefaultLogger().info(TAG, "Removing file item $fileItem")
        if (!removeByRemotePath(fileItem.path)) {
            Logger.getDefaultLogger().warn(TAG, "Offline model not found for item $fileItem")
        }
    }

    @Synchronized
    fun removeByRemotePath(remotePath: String): Boolean {
        Logger.getDefaultLogger().info(TAG, "Removing file $remotePath")
        var modelFound = false
        // The cache entry is dropped before the transaction runs, and it is dropped even when no
        // offline model exists.
        FileManager.cacheManager.removeCacheItem(remotePath)

        FileManager.instance.realm.use {
            it.executeTransaction { realm ->
                val existing = realm.where(FileOfflineModel::class.java)
                    .equalTo(FileOfflineModel::remotePath.name, remotePath)
                    .not().equalTo(FileOfflineModel::status.name, DELETE_REQUIRED.name)
                    .findFirst()
                if (existing != null) {
                    destroyOfflineModel(existing)
                    // executeTransaction runs the lambda synchronously on this thread, so the flag
                    // is already set when the method returns.
                    modelFound = true
                } else {
                    Logger.getDefaultLogger().debug(TAG, "Offline model not found for item $remotePath")
                }
            }
        }
        return modelFound
    }

    /**
     * Each list emitted by OfflineContentSource is sorted with the comparator of the requested
     * sort; the source itself decides when lists are emitted.
     */
    fun getOfflineFiles(sort: FileTreeBrowser.Sort): Observable<List<FileItem>> =
        Observable.create(OfflineContentSource())
            .map { sortFiles(sort, it) }

    private fun sortFiles(sort: FileTreeBrowser.Sort, list: List<FileItem>) : List<FileItem> {
        return list.sortedWith(sort.comparator)
    }

    fun startSyncStorage() {
        Logger.getDefaultLogger().info(TAG, "Starting sync storage")
        resyncAll()
    }

    fun enqueueSync(remotePath: String) {
        Logger.getDefaultLogger().info(TAG, "Enqueue syncing one file $remotePath")
        FileManager.instance.realm.use {
            it.executeTransaction { realm ->
                val offlineModel = realm.where(FileOfflineModel::class.java)
                    .equalTo(FileOfflineModel::remotePath.name, remotePath)
                    .findFirst()
                // Only pending, synced or failed models are reset to PENDING; a model in any other
                // status is left unchanged. The one-shot inspector is started in every case.
                if (offlineModel != null && offlineModel.status in listOf(
                        PENDING.name, AVAILABLE.name, SYNC_ERROR.name, FATAL_SYNC_ERROR.name
                    )) {
                    offlineModel.status = PENDING.name
                    Logger.getDefaultLogger().info(TAG, "Offline model status changed $offlineModel")
                } else {
                    Logger.getDefaultLogger().info(TAG, "Offline model not found: $remotePath")
                }
            }
        }
        syncScheduler.startOneInspector()
    }

    /**
     * Re-initializes watchers, marks all synced or failed offline files as pending
     * and starts the sync scheduler.
     */
    @Synchronized
    fun resyncAll() {
        // Observers and remote watches are rebuilt from the stored models before statuses are
        // reset, so they already exist when syncing begins.
        localWatcher.initObservers()
        remotePathIndex.reloadRemoteWatches()

        FileManager.instance.realm.use {
            it.executeTransaction { realm ->
                for (offlineModel in realm.where(FileOfflineModel::class.java)
                    .`in`(FileOfflineModel::status.name, arrayOf(
                        AVAILABLE.name,
                        UPLOAD_REQUIRED.name,
                        DOWNLOAD_REQUIRED.name,
                        CONFLICT_DETECTED.name,
                        SYNC_ERROR.name,
                        FATAL_SYNC_ERROR.name
                    ))
                    .findAll()) {
                    offlineModel.status = PENDING.name
                }
            }
        }
        syncScheduler.start()
    }

    @Synchronized
    fun stopSync(): Completable {
        // Watchers are torn down synchronously, while completion of the scheduler stop is reported
        // only through the returned Completable.
        localWatcher.destroyObservers()
        remotePathIndex.clearRemoteWatches()
        return syncScheduler.stop()
    }

    fun isOffline(remotePath: String): Boolean {
        // Any model with this remote path counts, including one already marked DELETE_REQUIRED.
        FileManager.instance.realm.use { realm ->
            return realm.where(FileOfflineModel::class.java)
                .equalTo(FileOfflineModel::remotePath.name, remotePath)
                .findFirst() != null
        }
    }

    @Synchronized
    fun reassignFile(oldRemotePath: String, newFileItem: FileItem): Boolean {
        // The item's version is passed as the size argument, just as createOfflineModel stores
        // version into size.
        return reassignPath(oldRemotePath, newFileItem.path, newFileItem.version)
    }

    @Synchronized
    fun reassignPath(oldRemotePath: String, newRemotePath: String, size: Long): Boolean {
        var reassigned = false
        FileManager.instance.realm.use {
            it.executeTransaction { realm ->
                val offlineModel = realm.where(FileOfflineModel::class.java)
                    .equalTo(FileOfflineModel::remotePath.name, oldRemotePath)
                    .not().equalTo(FileOfflineModel::status.name, DELETE_REQUIRED.name)
                    .findFirst()

                if (offlineModel != null) {
                    // The remote watch is removed under the old path and added again under the new
                    // path after the row has been updated.
                    remotePathIndex.removeRemoteWatch(offlineModel.remotePath)

                    offlineModel.remotePath = newRemotePath
                    offlineModel.remoteDir = parentPath(newRemotePath)
                    offlineModel.size = size
                    val oldLocalPath = offlineModel.localPath
                    // The old local path's parent directory is joined with the name of the new
                    // remote path. A rename from a.txt to b.txt therefore yields b.txt in the same
                    // per-file cache directory.
                    val newLocalPath = parentPath(oldLocalPath).withTrailingSlash() + File(newRemotePath).name
                    offlineModel.localPath = newLocalPath
                    Logger.getDefaultLogger().info(TAG, "Offline item reassigned: $offlineModel")

                    // The file is moved on disk only when its name changes. Its observer is
                    // removed before the rename and a new one added afterwards, so the vanished
                    // old path is no longer watched.
                    if (oldLocalPath != newLocalPath) {
                        localWatcher.removeObserver(oldLocalPath)
                        File(oldLocalPath).renameTo(File(newLocalPath))
                        Logger.getDefaultLogger().info(TAG, "Offline local file renamed from $oldLocalPath to $newLocalPath")
                        localWatcher.addObserver(newLocalPath)
                    }

                    remotePathIndex.addRemoteWatch(offlineModel.remotePath)

                    reassigned = true
                }
            }
        }
        return reassigned
    }

    private fun createOfflineModel(item: FileItem, localPath: String, realm: Realm) : FileOfflineModel {
        Log.d(TAG, "Creating offline model for $item; localPath: $localPath")
        val model = FileOfflineModel()
        model.localPath = localPath
        model.remotePath = item.path
        model.remoteDir = parentPath(item.path)
        model.size = item.version
        model.status = PENDING.name
        // Later changes must go through the returned managed object; the local model instance only
        // serves as the template for the copy.
        val managedModel = realm.copyToRealm(model)

        Log.d(TAG, "Creating watchers")
        localWatcher.addObserver(localPath)
        remotePathIndex.addRemoteWatch(item.path)
        syncScheduler.startOneInspector()
        return managedModel
    }

    /**
     * Its callers invoke it inside a transaction, because it writes status on a managed object.
     * Watchers are removed immediately, while the row stays, marked DELETE_REQUIRED, and
     * startUpdater is triggered.
     */
    private fun destroyOfflineModel(model: FileOfflineModel) {
        Log.d(TAG, "Destroying offline model $model")

        Log.d(TAG, "Destroying watchers")
        localWatcher.removeObserver(model.localPath)
        remotePathIndex.removeRemoteWatch(model.remotePath)

        model.status = DELETE_REQUIRED.name // non-instant deletion
        syncScheduler.startUpdater()
    }

    private fun createLocalCachePath(item: FileItem) : String {
        // A random UUID directory per file keeps same-named files apart: two report.pdf files from
        // different remote folders get separate directories.
        val fileId = UUID.randomUUID().toString()
        return FileManager.cacheManager.ensureCacheDir() +
                "$fileId${File.separator}${File(item.path).name}"
    }

    /**
     * Uses the same UUID-directory layout as createLocalCachePath, but it is rooted at
     * getOfflinePath(true) and takes a bare path instead of a FileItem.
     */
    fun createCachePath(filePath: String) : String {
        val fileId = UUID.randomUUID().toString()
        return FileManager.cacheManager.getOfflinePath(true) +
                "$fileId${File.separator}${File(filePath).name}"
    }

    companion object {
        private const val TAG = "OfflineMgr"
    }
}
