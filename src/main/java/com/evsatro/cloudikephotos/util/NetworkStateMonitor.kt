/*
 * Process-wide holder of the latest network state, published through a BehaviorSubject that starts
 * as not connected, not Wi-Fi and not roaming. start registers a network callback on API 28 (P)
 * and up, or a connectivity broadcast receiver below that, and each is handed the same subject to
 * update. Only the first call to start registers anything, and later calls return at once.
 */
package com.evsatro.cloudikephotos.util

import android.content.Context
import android.os.Build
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object NetworkStateMonitor {
    data class NetworkState(val isConnected: Boolean, val isWifi: Boolean, val isRoaming: Boolean) {
        companion object {
            fun default() = NetworkState(
                isConnected = false,
                isWifi = false,
                isRoaming = false
            )
        }
    }

    @Volatile
    private var initialized = false
    private lateinit var broadcastReceiver: ConnectivityReceiver
    private lateinit var networkCallback: NetworkStateCallback

    private val subj: BehaviorSubject<NetworkState> =
        BehaviorSubject.createDefault(NetworkState.default())
    val stateObservable: Observable<NetworkState> = subj

    /**
     * The subject is created with a default value, so this returns that default before start or
     * before the first report.
     */
    val currentState: NetworkState
        get() = subj.value!!

    /**
     * Double-checked locking: the volatile flag lets repeat calls return without locking, and the
     * re-check inside synchronized stops two racing first calls from both registering.
     */
    fun start(context: Context) {
        if (initialized) {
            return
        }
        synchronized(this) {
            if (initialized) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                networkCallback = NetworkStateCallback(subj)
                networkCallback.register(context)
            } else {
                broadcastReceiver = ConnectivityReceiver(subj)
                broadcastReceiver.register(context)
            }
            initialized = true
        }
    }

}
