/*
 * Calls PhotoManager.timeline.scanLocalGallery on each MediaStore event, but only while active is
 * true. The subscription starts in the constructor, so events arrive from creation on. Events
 * received while inactive are logged as warnings and dropped, not queued, so a later activate does
 * not replay them.
 */
package com.evsatro.cloudikephotos.core.timeline

import android.content.Context
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.util.MediaStoreObservable
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

//Listens for media events and starts a local gallery scan if scanning
//has been activated by the client application
internal class ScanController(context: Context) {
    companion object {
        private const val TAG = "PhScanController"
    }

    /**
     * Volatile, so a value written by activate or deactivate on one thread is seen by the onNext
     * callback running on another.
     */
    @Volatile
    private var active = false
    private val mediaEventSubscription: Disposable = Observable.create(MediaStoreObservable(context))
        .subscribeBy(
            onNext = {
                if (active) {
                    PhotoManager.timeline.scanLocalGallery()
                } else {
                    Logger.getDefaultLogger().warn(TAG, "Media event received but scan was not initiated by the client app")
                }
            }, onError = {
                Logger.getDefaultLogger().error(TAG, "Error received from MediaEventOnSubs", it)
            }
        )

    fun activate() {
        active = true
        Logger.getDefaultLogger().info(TAG, "Scan controller activated")
    }

    fun deactivate() {
        active = false
        Logger.getDefaultLogger().info(TAG, "Scan controller de-activated")
    }
}
