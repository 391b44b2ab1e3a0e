/*
 * Feeds an RxJava Observable with the live upload queue. On subscribe it queries upload models
 * that are not cancelled and are pending, uploading or in error, and emits their FileItems at
 * once. It emits again on every Realm change to those results. When the subscriber disposes, it
 * removes the listener and closes the Realm.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

class UploadQueueSource : ObservableOnSubscribe<List<FileItem>> {
    private lateinit var realm: Realm
    private lateinit var results: RealmResults<FileUploadModel>
    private lateinit var listener: QueueChangeListener

    override fun subscribe(emitter: ObservableEmitter<List<FileItem>>) {
        realm = FileManager.instance.realm
        // The results are live, so the listener added below sees rows join or leave the queue when
        // their status or isCancelled changes.
        results = realm.where(FileUploadModel::class.java)
            .equalTo(FileUploadModel::isCancelled.name, false)
            .`in`(
                FileUploadModel::status.name,
                arrayOf(
                    FileUploadModel.Status.PENDING.name,
                    FileUploadModel.Status.UPLOADING.name,
                    FileUploadModel.Status.ERROR.name
                )
            )
            .findAll()
        listener = QueueChangeListener(emitter)
        results.addChangeListener(listener)
        emitter.onNext(toFileItems(results))
        // The Realm and the listener are released only when the subscriber cancels or disposes.
        emitter.setCancellable { removeListenerAndClose(); }
    }

    private fun removeListenerAndClose() {
        results.removeChangeListener(listener)
        realm.close()
    }

    private fun toFileItems(modelList: RealmResults<FileUploadModel>): List<FileItem> {
        val taskList = mutableListOf<FileItem>()
        // A snapshot keeps the loop fixed even if the live results change while items are built;
        // each item is looked up by the model's destPath.
        for (model in modelList.createSnapshot()) {
            taskList.add(FileItem.fromRealm(realm, model.destPath))
        }
        return taskList
    }

    private inner class QueueChangeListener(private val emitter: ObservableEmitter<List<FileItem>>) :
        RealmChangeListener<RealmResults<FileUploadModel>> {
        override fun onChange(modelList: RealmResults<FileUploadModel>) = emitChanges(modelList)

        private fun emitChanges(modelList: RealmResults<FileUploadModel>) {
            if (!emitter.isDisposed) {
                emitter.onNext(toFileItems(modelList))
            } else {
                Logger.getDefaultLogger().debug("FsUplQueContent", "Emitter is disposed")
            }
        }
    }
}
