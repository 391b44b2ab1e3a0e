package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.logging.Logger
import io.reactivex.t
import io.reactivex.v
import io.realm.w
import io.realm.x

/**
 * Reports the outcome of the upload record whose destPath field is matched against remoteFilePath.
 */
class UploadItemOnSubs(
    private val remoteFilePath: String
) : v<UploadItemOnSubs.Result> {

    private lateinit var realm: w
    private lateinit var uploadModel: FileUploadModel
    private lateinit var listener: UploadListener

    override fun subscribe(emitter: t<Result>) {
        realm = FileManager.instance.getRealm()

        val uploadModel = realm.b(FileUploadModel::class.java)
            .a("destPath", remoteFilePath)
            .e() as FileUploadModel?

        if (uploadModel != null) {
            listener = UploadListener(emitter).apply { uploadModel.a(this) }
            this.uploadModel = uploadModel
            // Set only after listener and uploadModel are assigned; the not-found branch registers
            // no cleanup, so no lateinit field is read unset.
            emitter.a({ cleanup() })
        } else {
            emitter.a(IllegalArgumentException("Upload item not found: '$remoteFilePath'"))
        }
    }

    inner class UploadListener(
        private val emitter: t<Result>
    ) : x<FileUploadModel> {
        override fun onChange(o: FileUploadModel) {
            handleUpdate(o)
        }

        fun handleUpdate(model: FileUploadModel) {
            if (emitter.b()) {
                Logger.getDefaultLogger().d("FsUplItemOnSubs", "Emitter is disposed")
                return
            } else if (!model.I()) {
                Logger.getDefaultLogger().e("FsUplItemOnSubs", "Monitoring object no longer valid")
                emitter.a(IllegalStateException("Monitoring object no longer valid"))
                return
            }

            // Cancelled takes precedence over DONE and ERROR status.
            if (model.isCancelled) {
                emitter.a(Result.CANCELLED)
            } else if (model.status == FileUploadModel.Status.DONE.name) {
                emitter.a(Result.SUCCEEDED)
            } else if (model.status == FileUploadModel.Status.ERROR.name) {
                // ERROR yields a message-less Exception; statuses other than DONE and ERROR pass
                // nothing.
                emitter.a(Exception())
            }
        }
    }

    private fun cleanup() {
        uploadModel.b(listener)
        realm.close()
    }

    /**
     * Only SUCCEEDED and CANCELLED are ever passed; UNKNOWN is not used here.
     */
    enum class Result {
        UNKNOWN, SUCCEEDED, CANCELLED
    }
}
