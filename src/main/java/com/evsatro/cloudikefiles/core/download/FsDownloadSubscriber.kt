/*
 * Turns the Realm record of one download into a stream of file items, so a caller can watch its
 * progress until it ends. subscribe finds the FileDownloadModel by source path, emits its current
 * state and attaches ModelListener. ModelListener maps each later change of the record to a next,
 * complete or error event. The Realm and the listener are released by the emitter's cancellable.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.exception.DownloadCancelled
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.kotlin.where
import java.util.NoSuchElementException

class FsDownloadSubscriber(
    private val remoteFilePath: String
) : ObservableOnSubscribe<FileItem> {
    companion object {
        private const val TAG = "FsDnlItemContent"
    }

    /**
     * Opened in subscribe; it is closed there when no model is found, and otherwise by the
     * cancellable.
     */
    private lateinit var realm: Realm
    private lateinit var downloadModel: FileDownloadModel
    private lateinit var listener: ModelListener

    override fun subscribe(emitter: ObservableEmitter<FileItem>) {
        realm = FileManager.instance.realm
        val result = realm.where<FileDownloadModel>()
            .equalTo("sourcePath", remoteFilePath)
            .findFirst()
        if (result != null) {
            Logger.getDefaultLogger().debug(TAG, "Subscribe on model: $result")
            listener = ModelListener(emitter)
            result.addChangeListener(listener)
            emitter.onNext(FileItem.fromRealm(realm, result.sourcePath))    // See current
            // state
            downloadModel = result

            // Registered before the status check below, so completing an already finished download
            // also runs it: RxJava calls the cancellable when the emitter terminates, as well as
            // on dispose.
            emitter.setCancellable {
                Logger.getDefaultLogger().debug(TAG, "Unsubscribe from model $downloadModel")
                downloadModel.removeChangeListener(listener)
                realm.close()
            }

            if ((result.status in listOf(
                    FileDownloadModel.Status.DONE.name,
                    FileDownloadModel.Status.FINALIZED.name
                ))
            ) {
                Logger.getDefaultLogger().verbose(TAG, "File already downloaded: $result")
                emitter.onComplete()
            }
        } else {
            Logger.getDefaultLogger().error(TAG, "Model not found for path $remoteFilePath")
            emitter.onError(NoSuchElementException("FileDownloadModel not found " + "for path $remoteFilePath"))
            // No cancellable exists on this path, so the Realm is closed directly.
            realm.close()
        }
    }

    inner class ModelListener(
        private val emitter: ObservableEmitter<FileItem>
    ) : RealmChangeListener<FileDownloadModel> {
        override fun onChange(model: FileDownloadModel) {
            // Changes can still arrive after the subscriber disposes, until the listener is
            // removed.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().warn(TAG, "Emitter is disposed")
                return
            }
            if (!model.isValid) {
                Logger.getDefaultLogger().error(TAG, "Monitoring object no longer valid")
                emitter.onComplete()
                return
            }
            // isCancelled is checked ahead of status and reports the change as DownloadCancelled, which
            // CacheDownloadQueue logs without failing.
            if (model.isCancelled) {
                val item: FileItem = FileItem.fromRealm(realm, model.sourcePath)
                emitter.onError(DownloadCancelled(item))
                return
            }

            // Status is compared by enum name. PENDING and DOWNLOADING emit progress, DONE and
            // FINALIZED emit a last item and complete, ERROR fails with a plain Exception, and any
            // other status is ignored.
            when (model.status) {
                FileDownloadModel.Status.PENDING.name, FileDownloadModel.Status.DOWNLOADING.name ->
                    emitter.onNext(FileItem.fromRealm(realm, model.sourcePath))
                FileDownloadModel.Status.DONE.name, FileDownloadModel.Status.FINALIZED.name -> {
                    emitter.onNext(FileItem.fromRealm(realm, model.sourcePath))
                    emitter.onComplete()
                }
                FileDownloadModel.Status.ERROR.name -> emitter.onError(Exception())
            }
        }
    }
}
