/*
 * Keeps the foreground service in step with upload activity. Callers raise and lower a counter
 * around work that needs the foreground, and the counter, binding state, upload status and
 * notification adapter are combined on the main thread. Each change to any of them starts
 * foreground mode, refreshes the notification or stops it. The service is bound once, at
 * construction. No notification is built until an adapter is set, and setting null stops
 * foreground mode.
 */
package com.evsatro.cloudikephotos.core.upload.foreground

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.util.Optional
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicInteger

internal class ForegroundController (uploadStatusObservable: Observable<UploadStatus>) {

    companion object {
        private const val TAG = "PhForeCtrl"
    }

    /**
     * Counts the callers that currently need the foreground, starting at 0, which keeps the
     * service in the background. The subject re-emits each new value so the combined stream
     * reacts.
     */
    private val foregroundCounter = AtomicInteger(0)
    private val foregroundCounterSubj: BehaviorSubject<Int> = BehaviorSubject.createDefault(foregroundCounter.get())

    private val serviceBindingSubj: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * The connection callbacks set and clear this field. The combined callback reads it directly
     * and skips its work while it is null.
     */
    private var serviceBinder: ForeService.ForeBinder? = null
    private val serviceConnection = ForeServiceConnection()

    private val notificationAdapterSubj: BehaviorSubject<Optional<NotificationAdapter>> =
        BehaviorSubject.createDefault(Optional(null))


    /**
     * BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
     * onServiceConnected, so counter changes made before then wait in the subjects until binding
     * emits true.
     */
    init {
        val intent = Intent(PhotoManager.context, ForeService::class.java)
        PhotoManager.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun incrementForegroundCounter() {
        // The lock makes increment and emit one step, so values reach the subject in the order
        // they were produced. Without it, thread A could go 0→1 and thread B 1→2, then B emit 2
        // and A emit 1, leaving 1 as the latest value.
        synchronized(foregroundCounter) {
            foregroundCounterSubj.onNext(foregroundCounter.incrementAndGet())
        }
    }

    fun decrementForegroundCounter() {
        synchronized(foregroundCounter) {
            foregroundCounterSubj.onNext(foregroundCounter.decrementAndGet())
        }
    }

    fun setNotificationAdapter(adapter: NotificationAdapter?) {
        notificationAdapterSubj.onNext(Optional(adapter))
    }


    private inner class ForeServiceConnection: ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Logger.getDefaultLogger().info(TAG, "Foreground service bound")
            // Only a binder of this service's own type can be driven directly. Anything else is
            // rejected and the connection dropped.
            if (service is ForeService.ForeBinder) {
                serviceBinder = service
                serviceBindingSubj.onNext(true)
            } else {
                Logger.getDefaultLogger().error(TAG, "Service is connected but binder is not LocalBinder; unbinding..")
                serviceBindingSubj.onNext(false)
                PhotoManager.context.unbindService(this)
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Logger.getDefaultLogger().error(TAG, "Foreground service bound")
            serviceBinder = null
            serviceBindingSubj.onNext(false)
            Logger.getDefaultLogger().error(TAG, "Foreground service unexpectedly unbound")
        }
    }

    /**
     * combineLatest emits only once all four sources have emitted, so it waits for the first
     * upload status; the three subjects have defaults. Example: counter 1, bound, adapter set and
     * service not yet foreground calls startForegroundNotification. A later status with the same
     * counter calls updateNotification. A counter back at 0 calls stopForegroundNotification.
     */
    private val disposable: Disposable = Observables.combineLatest<Int, Boolean, UploadStatus, Optional<NotificationAdapter>, Unit>(
        foregroundCounterSubj.observeOn(AndroidSchedulers.mainThread()),
        serviceBindingSubj.observeOn(AndroidSchedulers.mainThread()),
        uploadStatusObservable.observeOn(AndroidSchedulers.mainThread()),
        notificationAdapterSubj.observeOn(AndroidSchedulers.mainThread())
    ) { counter, isServiceBound, status, adapterOptional ->
        val adapter = adapterOptional.value
        // A missing adapter stops foreground mode even when the counter is above zero, since no
        // notification can be built.
        if (adapter == null) {
            serviceBinder?.stopForegroundNotification()
            return@combineLatest
        }
        // While the service is unbound nothing is started or stopped. The latest values are
        // applied once binding emits true again.
        if (isServiceBound) {
            if (counter > 0) {
                serviceBinder?.let { serviceBinder ->
                    if (serviceBinder.isForeground()) {
                        serviceBinder.updateNotification(adapter.buildNotification(status))
                    } else {
                        serviceBinder.startForegroundNotification(adapter.buildNotification(status))
                    }
                }
            } else {
                serviceBinder?.stopForegroundNotification()
            }
        }
    }.subscribe()

}
