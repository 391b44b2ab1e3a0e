package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.logging.Logger
import io.reactivex.t
import io.reactivex.v
import io.realm.w
import io.realm.x

/**
 * Reports the outcome of the download record whose sourcePath field is matched against
 * remoteFilePath.
 */
class DownloadItemOnSubs(
    private val remoteFilePath: String
) : v<DownloadItemOnSubs.Result> {

    private lateinit var realm: w
    private lateinit var downloadModel: FileDownloadModel
    private lateinit var listener: DownloadListener

    override fun subscribe(emitter: t<Result>) {
        realm = FileManager.instance.getRealm()

        val downloadModel = realm.b(FileDownloadModel::class.java)
            .a("sourcePath", remoteFilePath)
            .e() as FileDownloadModel?

        if (downloadModel != null) {
            this.listener = DownloadListener(emitter)
            downloadModel.a(listener)
            this.downloadModel = downloadModel
            // Registered only once listener and downloadModel are set, so cleanup never reads an
            // uninitialized lateinit field.
            emitter.a({ cleanup() })
        } else {
            emitter.a(IllegalArgumentException("Download item not found: '$remoteFilePath'"))
        }
    }

    inner class DownloadListener(
        private val emitter: t<Result>
    ) : x<FileDownloadModel> {
        override fun onChange(o: FileDownloadModel) {
            handleUpdate(o)
        }

        fun handleUpdate(model: FileDownloadModel) {
            if (emitter.b()) {
                Logger.getDefaultLogger().d("FsDnlItemOnSubs", "Emitter is disposed")
                return
            } else if (!model.I()) {
                Logger.getDefaultLogger().e("FsDnlItemOnSubs", "Monitoring object no longer valid")
                emitter.a(IllegalStateException("Monitoring object no longer valid"))
                return
            }

            // Cancellation is checked before status, so a cancelled record yields CANCELLED even
            // when its status is DONE or ERROR.
            if (model.isCancelled) {
                emitter.a(Result.CANCELLED)
            } else if (model.status == FileDownloadModel.Status.DONE.name) {
                emitter.a(Result.SUCCEEDED)
            } else if (model.status == FileDownloadModel.Status.ERROR.name) {
                // ERROR is passed as a bare Exception without message; any other status passes
                // nothing.
                emitter.a(Exception())
            }
        }
    }

    private fun cleanup() {
        downloadModel.b(listener)
        realm.close()
    }

    /**
     * UNKNOWN is never passed from this class.
     */
    enum class Result {
        UNKNOWN, SUCCEEDED, CANCELLED
    }
}
