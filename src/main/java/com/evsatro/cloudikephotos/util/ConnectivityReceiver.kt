/*
 * Feeds a Subject of NetworkState from the CONNECTIVITY_ACTION broadcast. register subscribes the
 * receiver and emits the current state at once, so the subject has a value before any broadcast
 * arrives. onReceive logs the broadcast extras but always recomputes the state from
 * ConnectivityManager's active network info instead of reading it from the intent.
 */
package com.evsatro.cloudikephotos.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.evsatro.logging.Logger
import io.reactivex.subjects.Subject

internal class ConnectivityReceiver(
    private val subject: Subject<NetworkStateMonitor.NetworkState>
) : BroadcastReceiver() {

    fun register(context: Context) {
        IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            // Inside apply, this is the IntentFilter, so the receiver must be named as
            // this@ConnectivityReceiver.
            context.registerReceiver(this@ConnectivityReceiver, this)
            Logger.getDefaultLogger().info(TAG, "Broadcast receiver registered")
            subject.onNext(getNetworkState(context))
        }
    }

    override fun onReceive(ctx: Context, intent: Intent?) {
        val extraNoConnectivity =
            intent?.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ?: false
        val otherNetwork =
            intent?.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)
        Logger.getDefaultLogger().debug(
            TAG, "Connectivity broadcast received. no-connectivity: " +
                    "${extraNoConnectivity}, other-network: $otherNetwork"
        )
        subject.onNext(getNetworkState(ctx))
    }

    /**
     * The NetworkInfo-based API used here is deprecated on newer Android versions, hence the
     * suppression.
     */
    @Suppress("DEPRECATION")
    private fun getNetworkState(context: Context): NetworkStateMonitor.NetworkState {
        val connMan =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeInfo = connMan.activeNetworkInfo
        Logger.getDefaultLogger().debug(TAG, "Active network info: $activeInfo")
        // A Wi-Fi network always reports roaming as false; other network types take roaming from
        // the info, and no active network gives all three flags false.
        val state = if (activeInfo != null && activeInfo.type == ConnectivityManager.TYPE_WIFI) {
            NetworkStateMonitor.NetworkState(isConnected = activeInfo.isConnected, isWifi = true, isRoaming = false)
        } else if (activeInfo != null) {
            NetworkStateMonitor.NetworkState(
                isConnected = activeInfo.isConnected,
                isWifi = false,
                isRoaming = activeInfo.isRoaming
            )
        } else {
            NetworkStateMonitor.NetworkState(isConnected = false, isWifi = false, isRoaming = false)
        }
        Logger.getDefaultLogger().debug(TAG, "Network state: $state")
        return state
    }

    companion object {
        private const val TAG = "PhNetMon"
    }
}
