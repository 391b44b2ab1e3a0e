/*
 * Emits a Unit event whenever media may have changed. Triggers are the media-scanner-finished and
 * media-mounted broadcasts, and any change under the external images or video MediaStore URIs,
 * descendants included. subscribe registers one receiver and one content observer, both pushing
 * into a serialized emitter, and the cancel action unregisters both. Both callbacks read the
 * emitter field set by the latest subscribe.
 */
package com.evsatro.cloudikephotos.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler
import android.provider.MediaStore
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class MediaStoreObservable(private val context: Context) : ObservableOnSubscribe<Unit> {
    private lateinit var emitter: ObservableEmitter<Unit>
    private lateinit var broadcastReceiver: MediaScanReceiver
    private lateinit var contentObserver: MediaContentObserver

    override fun subscribe(emitter: ObservableEmitter<Unit>) {
        // Serialized because broadcasts arrive on the main thread while a ContentObserver without
        // a Handler is called on another thread, so onNext can be reached from two threads at
        // once.
        this.emitter = emitter.serialize()
        broadcastReceiver = MediaScanReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED)
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        context.registerReceiver(broadcastReceiver, intentFilter)
        Logger.getDefaultLogger().info(TAG, "Registered")
        // A null handler makes onChange run directly on the delivering thread rather than being
        // posted to a looper.
        contentObserver = MediaContentObserver(null)
        context.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            contentObserver
        );
        context.contentResolver.registerContentObserver(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            true,
            contentObserver
        );
        // Local copies captured by the cancel action, so it unregisters exactly the objects this
        // subscription registered even if the fields are later reassigned.
        val receiver = broadcastReceiver
        val observer = contentObserver
        emitter.setCancellable {
            unregister(receiver, observer)
        }
    }

    private fun unregister(receiver: MediaScanReceiver, observer: MediaContentObserver) {
        context.unregisterReceiver(receiver)
        context.contentResolver.unregisterContentObserver(observer)
        Logger.getDefaultLogger().info(TAG, "Unregistered")
    }

    private inner class MediaScanReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Events that arrive between disposal and unregistration are dropped.
            if (!emitter.isDisposed) {
                Logger.getDefaultLogger().debug(TAG, "Received media scanner broadcast event: $intent")
                emitter.onNext(Unit)
            }
        }
    }

    private inner class MediaContentObserver(handler: Handler?) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (!emitter.isDisposed) {
                Logger.getDefaultLogger().debug(TAG, "Received media store changed event")
                emitter.onNext(Unit)
            }
        }
    }

    companion object {
        private const val TAG = "MediaEventOnSubs"
    }
}
