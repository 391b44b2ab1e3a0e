/*
 * Watches the stored upload record whose destination path matches until it is cancelled, done,
 * finalized or in error, and reports that state through a Single. subscribe attaches the listener
 * and hooks cleanup to the emitter. It then evaluates the current state immediately, because Realm
 * notifies only on later changes. cleanup depends on the fields set in subscribe, so the
 * cancellable is registered only after they are assigned.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.logging.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.realm.Realm
import io.realm.RealmChangeListener

class UploadItemOnSubs(
    private val remoteFilePath: String
) : SingleOnSubscribe<UploadItemOnSubs.Result> {

    private lateinit var realm: Realm
    private lateinit var uploadModel: FileUploadModel
    private lateinit var listener: UploadListener

    override fun subscribe(emitter: SingleEmitter<Result>) {
        realm = FileManager.instance.realm

        val uploadModel = realm.where(FileUploadModel::class.java)
            .equalTo("destPath", remoteFilePath)
            .findFirst() as FileUploadModel?

        if (uploadModel != null) {
            // apply attaches the new listener to the record before the listener is stored in the
            // field.
            listener = UploadListener(emitter).apply { uploadModel.addChangeListener(this) }
            this.uploadModel = uploadModel
            emitter.setCancellable({ cleanup() })
            // For example, a record that is already cancelled emits CANCELLED here, and that
            // terminal event then runs cleanup through the cancellable.
            listener.handleUpdate(uploadModel)
        } else {
            // cleanup is never registered when no record matches, so the realm is closed here.
            realm.close()
            emitter.onError(IllegalArgumentException("Upload item not found: '$remoteFilePath'"))
        }
    }

    inner class UploadListener(
        private val emitter: SingleEmitter<Result>
    ) : RealmChangeListener<FileUploadModel> {
        override fun onChange(o: FileUploadModel) {
            handleUpdate(o)
        }

        fun handleUpdate(model: FileUploadModel) {
            // Once the Single is disposed, later notifications only log and emit nothing.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().debug("FsUplItemOnSubs", "Emitter is disposed")
                return
            } else if (!model.isValid) {
                Logger.getDefaultLogger().error("FsUplItemOnSubs", "Monitoring object no longer valid")
                emitter.onError(IllegalStateException("Monitoring object no longer valid"))
                return
            }

            // Cancellation wins over status, so a cancelled record whose status is FINALIZED still
            // yields CANCELLED.
            if (model.isCancelled) {
                emitter.onSuccess(Result.CANCELLED)
            } else if (model.status == FileUploadModel.Status.DONE.name || model.status == FileUploadModel.Status.FINALIZED.name) {
                emitter.onSuccess(Result.SUCCEEDED)
            } else if (model.status == FileUploadModel.Status.ERROR.name) {
                // ERROR yields a message-less Exception; statuses other than DONE, FINALIZED and
                // ERROR pass nothing.
                emitter.onError(Exception())
            }
        }
    }

    private fun cleanup() {
        uploadModel.removeChangeListener(listener)
        realm.close()
    }

    enum class Result {
        UNKNOWN, SUCCEEDED, CANCELLED
    }
}
