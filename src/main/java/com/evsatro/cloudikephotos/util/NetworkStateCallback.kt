/*
 * Feeds a Subject of NetworkState from ConnectivityManager's default-network callbacks. register
 * installs the callback and emits the state derived from the active network's capabilities.
 * Afterwards, onCapabilitiesChanged emits a freshly derived state, onLost emits a fully
 * disconnected one, and onAvailable only logs, since capabilities arrive through their own
 * callback. stateFromCapabilities is the single mapping from NetworkCapabilities to NetworkState,
 * so any change to what counts as connected, Wi-Fi or roaming belongs there.
 */
package com.evsatro.cloudikephotos.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.evsatro.logging.Logger
import io.reactivex.subjects.Subject

internal class NetworkStateCallback(
    private val subject: Subject<NetworkStateMonitor.NetworkState>
) : ConnectivityManager.NetworkCallback() {

    fun register(context: Context) {
        val connMan = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connMan.registerDefaultNetworkCallback(this)
        Logger.getDefaultLogger().info(TAG, "Network callback registered")
        val activeNetwork = connMan.activeNetwork
        val state = if (activeNetwork == null) {
            Logger.getDefaultLogger().warn(TAG, "Active network is null")
            // No active network gives all flags false, the same as a lost network.
            NetworkStateMonitor.NetworkState(isConnected = false, isWifi = false, isRoaming = false)
        } else {
            // getNetworkCapabilities may return null, which stateFromCapabilities maps to
            // disconnected.
            val caps = connMan.getNetworkCapabilities(activeNetwork)
            stateFromCapabilities(caps)
        }
        subject.onNext(state)
    }

    override fun onAvailable(network: Network) {
        Logger.getDefaultLogger().debug(TAG, "onAvailable received. Network: $network")
        super.onAvailable(network)
    }

    override fun onLost(network: Network) {
        Logger.getDefaultLogger().debug(TAG, "onLost received. Network: $network")
        super.onLost(network)
        // Emits the disconnected state without checking whether the lost network was the one last
        // reported.
        subject.onNext(NetworkStateMonitor.NetworkState(isConnected = false, isWifi = false, isRoaming = false))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        Logger.getDefaultLogger().debug(
            TAG,
            "onCapabilitiesChanged received. Network: $network; caps: $networkCapabilities"
        )
        super.onCapabilitiesChanged(network, networkCapabilities)
        val state = stateFromCapabilities(networkCapabilities)
        subject.onNext(state)
    }

    private fun stateFromCapabilities(caps: NetworkCapabilities?): NetworkStateMonitor.NetworkState {
        if (caps == null) {
            Logger.getDefaultLogger().warn(TAG, "capabilities is null")
            return NetworkStateMonitor.NetworkState(isConnected = false, isWifi = false, isRoaming = false)
        }

        Logger.getDefaultLogger().debug(
            TAG, "internet: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}, " +
                    "validated: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}, " +
                    "wi-fi: ${caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}, " +
                    "not metered: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)}, " +
                    "cellular: ${caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}, " +
                    "not roaming: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)}"
        )

        // Connected needs both INTERNET and VALIDATED. Wi-Fi is true for a Wi-Fi transport or for
        // any NOT_METERED network, so unmetered Ethernet also counts. Roaming needs a cellular
        // transport without NOT_ROAMING. Example: validated cellular with NOT_METERED absent and
        // NOT_ROAMING absent gives connected, not Wi-Fi, roaming.
        val state = NetworkStateMonitor.NetworkState(
            isConnected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            isRoaming = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        )
        Logger.getDefaultLogger().debug(TAG, "Network state: $state")
        return state
    }

    companion object {
        private const val TAG = "PhNetMon"
    }
}
