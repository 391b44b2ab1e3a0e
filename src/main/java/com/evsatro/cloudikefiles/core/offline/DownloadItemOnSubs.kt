/*
 * Turns the stored download record whose source path matches into a Single that waits until the
 * record is cancelled, done, finalized or in error. subscribe looks the record up, attaches an
 * inner listener to it and checks its current state at once. Realm then calls the listener on
 * later changes. The realm, record and listener are kept in fields so cleanup can detach the
 * listener and close the realm when the Single is disposed or ends.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.logging.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.realm.Realm
import io.realm.RealmChangeListener

class DownloadItemOnSubs(
    private val remoteFilePath: String
) : SingleOnSubscribe<DownloadItemOnSubs.Result> {

    private lateinit var realm: Realm
    private lateinit var downloadModel: FileDownloadModel
    private lateinit var listener: DownloadListener

    override fun subscribe(emitter: SingleEmitter<Result>) {
        realm = FileManager.instance.realm

        val downloadModel = realm.where(FileDownloadModel::class.java)
            .equalTo("sourcePath", remoteFilePath)
            .findFirst() as FileDownloadModel?

        if (downloadModel != null) {
            this.listener = DownloadListener(emitter)
            downloadModel.addChangeListener(listener)
            this.downloadModel = downloadModel
            // Registered only after listener and downloadModel are assigned, because cleanup reads
            // both lateinit fields.
            emitter.setCancellable({ cleanup() })
            // Change listeners fire only on later changes, so a record that is already DONE would
            // never emit without this check; with it, SUCCEEDED is emitted at once.
            listener.handleUpdate(downloadModel)
        } else {
            // No cancellable exists on this path, so the realm is closed here.
            realm.close()
            emitter.onError(IllegalArgumentException("Download item not found: '$remoteFilePath'"))
        }
    }

    inner class DownloadListener(
        private val emitter: SingleEmitter<Result>
    ) : RealmChangeListener<FileDownloadModel> {
        override fun onChange(o: FileDownloadModel) {
            handleUpdate(o)
        }

        fun handleUpdate(model: FileDownloadModel) {
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().debug("FsDnlItemOnSubs", "Emitter is disposed")
                return
            } else if (!model.isValid) {
                Logger.getDefaultLogger().error("FsDnlItemOnSubs", "Monitoring object no longer valid")
                emitter.onError(IllegalStateException("Monitoring object no longer valid"))
                return
            }

            // Cancellation is tested first, so a cancelled record whose status is DONE still
            // yields CANCELLED. Any other status emits nothing and waits for the next change.
            if (model.isCancelled) {
                emitter.onSuccess(Result.CANCELLED)
            } else if (model.status == FileDownloadModel.Status.DONE.name || model.status == FileDownloadModel.Status.FINALIZED.name) {
                emitter.onSuccess(Result.SUCCEEDED)
            } else if (model.status == FileDownloadModel.Status.ERROR.name) {
                emitter.onError(Exception())
            }
        }
    }

    private fun cleanup() {
        downloadModel.removeChangeListener(listener)
        realm.close()
    }

    enum class Result {
        UNKNOWN, SUCCEEDED, CANCELLED
    }
}
