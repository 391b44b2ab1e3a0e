/*
 * Turns network state and upload settings into a stream of connection-related reasons that block
 * uploading, in the same way as BatteryAnalyzer. The shared network monitor is started before its
 * observable is read. combineLatest emits once both sources have a value and then recomputes
 * through ConnectReasonCombiner on every change.
 */
package com.evsatro.cloudikephotos.core.upload.controller

import android.content.Context
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.util.NetworkStateMonitor
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject

class ConnectAnalyzer(context: Context) {
    companion object {
        private const val TAG = "PhConnectAnalyzer"
    }

    private val reasonSubject = BehaviorSubject.create<List<UploadStatus.Reason>>()
    val reasons: BehaviorSubject<List<UploadStatus.Reason>>
        get() = reasonSubject

    private val disposable: Disposable

    init {
        NetworkStateMonitor.start(context)
        val networkObservable = NetworkStateMonitor.stateObservable
        val uploadObservable = PhotoManager.uploadManager.configObservable

        val combined = Observable.combineLatest(networkObservable,
                                                uploadObservable,
                                                ConnectReasonCombiner())

        // Errors are only logged. After an error the combined stream ends, and the subject keeps
        // its last list.
        disposable = combined.subscribeBy(
                onError = {
                    Logger.getDefaultLogger().warn(TAG, "Error occurred in one of condition observables", it)
                },
                onNext = {
                    reasons.onNext(it)
                }
        )
    }
}
