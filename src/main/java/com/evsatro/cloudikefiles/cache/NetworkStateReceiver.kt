/*
 * Turns Android connectivity broadcasts into an RxJava stream of NetworkState values. Subscribing
 * registers this receiver for CONNECTIVITY_ACTION, emits the current state at once, and
 * unregisters when the subscription is disposed. Each broadcast re-reads the state from
 * ConnectivityManager and ignores the intent's contents.
 */
package com.evsatro.cloudikefiles.cache

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class NetworkStateReceiver(private val context: Context)
    : BroadcastReceiver(), ObservableOnSubscribe<NetworkStateReceiver.NetworkState> {

    data class NetworkState(val isConnected: Boolean, val wifi: Boolean)

    /**
     * Assigned in subscribe before the receiver is registered, so onReceive always finds it set. A
     * later subscribe on the same instance replaces it.
     */
    private lateinit var emitter: ObservableEmitter<NetworkState>

    override fun subscribe(observableEmitter: ObservableEmitter<NetworkState>) {
        emitter = observableEmitter
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(this, filter)
        Logger.getDefaultLogger().info("NetStateOnSubs", "Registered")
        /**
         * Disposal unregisters this receiver, so broadcasts stop reaching the emitter once the
         * subscriber is gone.
         */
        observableEmitter.setCancellable { unregister() }
        if (!observableEmitter.isDisposed) {
            observableEmitter.onNext(getNetworkState(context))
        }
    }

    private fun unregister() {
        context.unregisterReceiver(this)
        Logger.getDefaultLogger().info("NetStateOnSubs", "Unregistered")
    }

    override fun onReceive(receiverContext: Context?, intent: Intent?) {
        // Uses the constructor's context rather than receiverContext.
        val networkState = getNetworkState(context)
        Logger.getDefaultLogger().debug("NetStateOnSubs", "Network status update received: $networkState")
        if (!emitter.isDisposed) {
            emitter.onNext(networkState)
        }
    }

    companion object {
        fun getNetworkState(context: Context): NetworkState {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            // Example: an active Wi-Fi network that is still connecting yields NetworkState(false,
            // true), and no active network yields NetworkState(false, false).
            return when {
                activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI -> NetworkState(activeNetwork.isConnected, true)
                activeNetwork != null -> NetworkState(activeNetwork.isConnected, false)
                else -> NetworkState(false, false)
            }
        }
    }
}
