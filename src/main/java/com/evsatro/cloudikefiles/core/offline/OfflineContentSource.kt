/*
 * Streams the current list of offline file items as an RxJava observable built on Realm live
 * results. subscribe opens four result sets: offline models not pending deletion, plus all upload,
 * download and file entities. It attaches a listener to each set and emits the first list at once.
 * Each emission is the whole offline list, never a delta. A change in the offline set is converted
 * directly, while a change in any of the other three re-runs the stored offline query. Disposing
 * the emitter removes all four listeners and closes the realm.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults

internal class OfflineContentSource : ObservableOnSubscribe<List<FileItem>> {

    companion object {
        private const val LOG = "FsOfflineContent"
    }

    /**
     * Shared by subscribe, every listener and toFileItems, which passes it to FileItem.fromRealm
     * for each row.
     */
    private lateinit var realm: Realm
    /**
     * Kept as a query, not only as results, so the upload, download and file listeners can run it
     * again through queryOfflineItems.
     */
    private lateinit var offlineQuery: RealmQuery<FileOfflineModel>
    private lateinit var offlineResults: RealmResults<FileOfflineModel>
    private lateinit var uploadResults: RealmResults<FileUploadModel>
    private lateinit var downloadResults: RealmResults<FileDownloadModel>
    private lateinit var fileResults: RealmResults<FileEntity>

    private lateinit var offlineListener: OfflineChangeListener
    private lateinit var uploadListener: UploadChangeListener
    private lateinit var downloadListener: DownloadChangeListener
    private lateinit var fileListener: FileChangeListener

    override fun subscribe(e: ObservableEmitter<List<FileItem>>) {
        realm = FileManager.instance.realm

        // offline items that are not being deleted
        offlineQuery = realm.where(FileOfflineModel::class.java)
            .not()
            .`in`("status",
                arrayOf(FileOfflineModel.Status.DELETE_REQUIRED.name, FileOfflineModel.Status.DELETING.name))

        // These live results are the ones handed back to OfflineChangeListener.onChange, so that
        // listener can convert them without querying again.
        offlineResults = offlineQuery.findAll()
        offlineListener = OfflineChangeListener(e)
        offlineResults.addChangeListener(offlineListener)

        // upload
        uploadResults = realm.where(FileUploadModel::class.java).findAll()
        uploadListener = UploadChangeListener(e)
        uploadResults.addChangeListener(uploadListener)

        // download
        downloadResults = realm.where(FileDownloadModel::class.java).findAll()
        downloadListener = DownloadChangeListener(e)
        downloadResults.addChangeListener(downloadListener)

        // file
        fileResults = realm.where(FileEntity::class.java).findAll()
        fileListener = FileChangeListener(e)
        fileResults.addChangeListener(fileListener)

        // emit the initial list
        e.onNext(offlineResults.toFileItems())

        // Registered only after all four listeners are attached, so unregisterListeners never
        // reads an uninitialised lateinit field.
        e.setCancellable { unregisterListeners() }
    }

    private fun unregisterListeners() {
        offlineResults.removeChangeListener(offlineListener)
        uploadResults.removeChangeListener(uploadListener)
        downloadResults.removeChangeListener(downloadListener)
        fileResults.removeChangeListener(fileListener)
        realm.close()
    }

    /**
     * Runs findAll again on each call, giving a new result set with the same status filter rather
     * than reusing offlineResults.
     */
    private fun queryOfflineItems(): List<FileItem> = offlineQuery.findAll().toFileItems()

    private fun  RealmResults<FileOfflineModel>.toFileItems(): List<FileItem> {
        val list = arrayListOf<FileItem>()
        // Iterating a snapshot keeps the loop over a fixed set of rows even if the live results
        // change while items are built; an empty result gives an empty list.
        createSnapshot().forEach {
            list.add(FileItem.fromRealm(realm, it.remotePath))
        }
        Logger.getDefaultLogger().debug(LOG, "Built list: $list")
        return list
    }

    // Listeners ------------------------------------------------------------------------------------------------------
    private inner class OfflineChangeListener(private val emitter: ObservableEmitter<List<FileItem>>)
        : RealmChangeListener<RealmResults<FileOfflineModel>> {

        override fun onChange(t: RealmResults<FileOfflineModel>) {
            emitOfflineItems(t)
        }

        /**
         * The same disposed check guards every listener, so a late change notification logs a
         * warning instead of calling onNext on a disposed emitter.
         */
        fun emitOfflineItems(modelList: RealmResults<FileOfflineModel>) {
            if (!emitter.isDisposed) {
                emitter.onNext(modelList.toFileItems())
            } else {
                Logger.getDefaultLogger().warn(LOG, "Emitter is disposed")
            }
        }
    }

    private inner class UploadChangeListener(private val emitter: ObservableEmitter<List<FileItem>>)
        : RealmChangeListener<RealmResults<FileUploadModel>> {

        override fun onChange(t: RealmResults<FileUploadModel>) {
            emitUploadItems(t)
        }

        /**
         * The changed upload rows in t are not read; any upload change just rebuilds the full
         * offline list from offlineQuery.
         */
        fun emitUploadItems(t: RealmResults<FileUploadModel>) {
            if (!emitter.isDisposed) {
                emitter.onNext(queryOfflineItems())
            } else {
                Logger.getDefaultLogger().warn(LOG, "Emitter is disposed")
            }
        }
    }

    private inner class DownloadChangeListener(private val emitter: ObservableEmitter<List<FileItem>>)
        : RealmChangeListener<RealmResults<FileDownloadModel>> {

        override fun onChange(t: RealmResults<FileDownloadModel>) {
            emitDownloadItems(t)
        }

        /**
         * As with uploads, t is ignored and the full offline list is rebuilt.
         */
        fun emitDownloadItems(t: RealmResults<FileDownloadModel>) {
            if (!emitter.isDisposed) {
                emitter.onNext(queryOfflineItems())
            } else {
                Logger.getDefaultLogger().warn(LOG, "Emitter is disposed")
            }
        }
    }

    private inner class FileChangeListener(private val emitter: ObservableEmitter<List<FileItem>>)
        : RealmChangeListener<RealmResults<FileEntity>> {

        override fun onChange(t: RealmResults<FileEntity>) {
            emitFileItems(t)
        }

        /**
         * Any change to file entities rebuilds the offline list the same way.
         */
        fun emitFileItems(t: RealmResults<FileEntity>) {
            if (!emitter.isDisposed) {
                emitter.onNext(queryOfflineItems())
            } else {
                Logger.getDefaultLogger().warn(LOG, "Emitter is disposed")
            }
        }
    }
}
