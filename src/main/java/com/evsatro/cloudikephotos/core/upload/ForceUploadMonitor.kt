/*
 * Turns a forced upload of chosen photos into a Single that waits for their rows to settle. On
 * subscribe it requests a refresh from the upload controller, then listens to the global upload
 * status stream and to the database rows of the chosen photos. Both subscriptions go into one
 * CompositeDisposable, which is handed to the emitter so that disposing the Single cancels both.
 * Blocking status reasons end the Single with an error. Row changes end it with success once no
 * rows remain or all are DONE, and with an error once any row is in PERMANENT_ERROR.
 */
package com.evsatro.cloudikephotos.core.upload

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.logging.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign

class ForceUploadMonitor(private val photoItemList: List<PhotoItem>) : SingleOnSubscribe<List<PhotoMasterEntity>> {

    private val disposables = CompositeDisposable()

    override fun subscribe(emitter: SingleEmitter<List<PhotoMasterEntity>>) {
        PhotoManager.uploadController.refreshRequests.onNext(Unit)
        disposables += PhotoManager.uploadManager.statusObservable.subscribe { status ->
            onUploadStatus(emitter, status)
        }
        disposables += PhotoManager.getDatabase(false).uploadDao().observeMastersByIds(
            photoItemList.map { it.id }
        ).subscribe { list ->
            onForcedItemsLoaded(this, emitter, list)
        }
        emitter.setDisposable(disposables)
    }

    companion object {

        private const val TAG = "PhForceUpMonOnSubs"

        /**
         * Reasons are tested in a fixed order and only the first match is reported. A status
         * holding both TOKEN_EXPIRED and LOW_CLOUD_STORAGE yields UnauthorizedException. A status
         * with none of these reasons leaves the Single waiting.
         */
        private fun onUploadStatus(emitter: SingleEmitter<List<PhotoMasterEntity>>, status: UploadStatus) {
            if (status.reasons.contains(UploadStatus.Reason.TOKEN_EXPIRED)) {
                Logger.getDefaultLogger().warn(TAG, "Token expired detected")
                emitter.onError(UnauthorizedException())
            } else if (status.reasons.contains(UploadStatus.Reason.LOW_CLOUD_STORAGE)) {
                Logger.getDefaultLogger().warn(TAG, "Storage full detected")
                emitter.onError(QuotaExceededException())
            } else if (status.reasons.contains(UploadStatus.Reason.CONNECTION_ROAMING)) {
                Logger.getDefaultLogger().error(TAG, "Roaming detected: uploading is not allowed")
                emitter.onError(UploadError("Uploading in roaming is not allowed"))
            } else if (status.reasons.contains(UploadStatus.Reason.CERT_PINNING_FAILED)) {
                Logger.getDefaultLogger().error(TAG, "Certificate pinning failed")
                emitter.onError(SSLPinningException())
            } else if (status.reasons.contains(UploadStatus.Reason.LOGGING_OUT)) {
                Logger.getDefaultLogger().error(TAG, "Logging out; uploading is interrupted")
                emitter.onError(UploadError("Logging out; uploading is interrupted"))
            }
        }

        /**
         * Runs on every emission of the observed rows. The all-DONE test comes first, so DONE plus
         * PENDING emits nothing and keeps waiting, while DONE plus PERMANENT_ERROR fails. An empty
         * result means none of the requested ids have rows left.
         */
        private fun onForcedItemsLoaded(monitor: ForceUploadMonitor, emitter: SingleEmitter<List<PhotoMasterEntity>>, list: List<PhotoMasterEntity>) {
            if (list.isEmpty()) {
                Logger.getDefaultLogger().info(TAG, "All force upload items were cancelled. Initial list: ${monitor.photoItemList}")
                emitter.onSuccess(listOf())
            } else if (list.all { it.uploadStatus == PhotoMasterEntity.UploadStatus.DONE.name }) {
                Logger.getDefaultLogger().info(TAG, "All force upload items are done: $list; Initial list: ${monitor.photoItemList}")
                emitter.onSuccess(list)
            } else if (list.any { it.uploadStatus == PhotoMasterEntity.UploadStatus.PERMANENT_ERROR.name }) {
                val listMsg = "One of photo entities stuck with permanent error: $list"
                Logger.getDefaultLogger().error(TAG, "$listMsg; Initial list: ${monitor.photoItemList}")
                emitter.onError(UploadError(listMsg))
            }
        }
    }
}
