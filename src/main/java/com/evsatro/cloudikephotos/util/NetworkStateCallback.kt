package com.evsatro.cloudikephotos.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.evsatro.logging.Logger
import io.reactivex.subjects.Subject

/**
 * Tracks the default network and pushes a NetworkState on registration, capability changes and
 * loss.
 */
internal class NetworkStateCallback(
    private val subject: Subject<NetworkStateMonitor.NetworkState>
) : ConnectivityManager.NetworkCallback() {

    fun register(context: Context) {
        val connMan = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // registerDefaultNetworkCallback requires API 24.
        connMan.registerDefaultNetworkCallback(this)
        Logger.main().info(TAG, "Network callback registered")
        // The current state is read after registering and pushed at once, so the subject has a
        // value before any callback.
        val activeNetwork = connMan.activeNetwork
        val state = if (activeNetwork == null) {
            Logger.main().warn(TAG, "Active network is null")
            NetworkStateMonitor.NetworkState(current = false, unlimited = false, withRestrictions = false)
        } else {
            val caps = connMan.getNetworkCapabilities(activeNetwork)
            stateFromCapabilities(caps)
        }
        subject.onNext(state)
    }

    override fun onAvailable(network: Network) {
        Logger.main().debug(TAG, "onAvailable received. Network: $network")
        // Emits nothing. State is pushed only from onCapabilitiesChanged and onLost.
        super.onAvailable(network)
    }

    override fun onLost(network: Network) {
        Logger.main().debug(TAG, "onLost received. Network: $network")
        super.onLost(network)
        // Losing the default network pushes the all-false state.
        subject.onNext(NetworkStateMonitor.NetworkState(current = false, unlimited = false, withRestrictions = false))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        Logger.main().debug(
            TAG,
            "onCapabilitiesChanged received. Network: $network; caps: $networkCapabilities"
        )
        super.onCapabilitiesChanged(network, networkCapabilities)
        val state = stateFromCapabilities(networkCapabilities)
        subject.onNext(state)
    }

    private fun stateFromCapabilities(caps: NetworkCapabilities?): NetworkStateMonitor.NetworkState {
        // getNetworkCapabilities returns null for a network it no longer knows, which is treated
        // as offline.
        if (caps == null) {
            Logger.main().warn(TAG, "capabilities is null")
            return NetworkStateMonitor.NetworkState(current = false, unlimited = false, withRestrictions = false)
        }

        Logger.main().debug(
            TAG, "internet: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}, " +
                    "validated: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}, " +
                    "wi-fi: ${caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}, " +
                    "not metered: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)}, " +
                    "cellular: ${caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}, " +
                    "not roaming: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)}"
        )

        // current needs both INTERNET and VALIDATED, so an unvalidated network counts as offline.
        // unlimited holds for any Wi-Fi or any unmetered network. withRestrictions is true only
        // for roaming cellular: validated roaming cellular gives true, false, true.
        val state = NetworkStateMonitor.NetworkState(
            current = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            unlimited = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            withRestrictions = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        )
        Logger.main().debug(TAG, "Network state: $state")
        return state
    }

    companion object {
        private const val TAG = "PhNetMon"
    }
}
