/*
 * Publishes whether the device has a usable network as a Boolean, and listens to
 * ConnectivityManager only while the LiveData has active observers. onActive seeds the value from
 * CloudApiClient.isNetworkAvailable and then registers the callback, and onInactive removes it.
 * The callback changes the value only through updateConnected, which posts only when the atomic
 * flag really flips. A true value comes from onAvailable before API 24 or from capability changes,
 * and a false value comes only from onLost.
 */
package com.evsatro.evsatro.ui.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.tool.appContext
import com.evsatro.logging.Logger
import java.util.concurrent.atomic.AtomicBoolean

class ConnectivityLiveData(
    private val connectivityManager: ConnectivityManager
) : LiveData<Boolean>() {

    /**
     * Takes the service from appContext, so appContext must be set up before this constructor
     * runs.
     */
    constructor() : this(appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * Holds the last value seeded or posted. Network callbacks may run off the main thread, which
     * is why this flag is atomic and values go out through postValue.
     */
    private val connected: AtomicBoolean = AtomicBoolean()

    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Logger.getDefaultLogger().info("ConnectivityLiveData", "onAvailable")
                // Before API 24 the request in onActive already requires internet capability, so
                // availability alone counts as connected. From API 24 on, a true value waits for
                // onCapabilitiesChanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    updateConnected(true)
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                Logger.getDefaultLogger().info("ConnectivityLiveData", "onCapabilitiesChanged")
                // This branch can only raise the flag. A network that loses validation does not
                // post false here; only onLost can do that.
                if (!connected.get() && checkCapabilities(networkCapabilities)) {
                    updateConnected(true)
                }
            }

            override fun onLost(network: Network) {
                Logger.getDefaultLogger().info("ConnectivityLiveData", "onLost")
                // Losing one network does not mean losing all of them, so false is posted only
                // when CloudApiClient reports no network at all.
                if (!CloudApiClient.isNetworkAvailable()) {
                    updateConnected(false)
                }
            }
        }

    private fun checkCapabilities(capabilities: NetworkCapabilities): Boolean {
        // The validated capability is only checked from API 23 on
        val validatedCapability = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities.NET_CAPABILITY_VALIDATED
        } else {
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        }
        Logger.getDefaultLogger().info(
            "ConnectivityLiveData",
            "internet: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}, " +
                    "validated: ${capabilities.hasCapability(validatedCapability)}, " +
                    "wi-fi: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}, " +
                    "cellular: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}, " +
                    "ethernet: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)}"
        )
        // For example, on API 23 or later a wi-fi network that has INTERNET but not yet VALIDATED
        // returns false. It becomes true once a later capability change adds VALIDATED.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(validatedCapability)
    }

    override fun onActive() {
        Logger.getDefaultLogger().info("ConnectivityLiveData", "Observe")
        super.onActive()
        // Seeding before registering gives observers a value even if no callback ever fires.
        connected.set(CloudApiClient.isNetworkAvailable())
        postValue(connected.get())
        // registerDefaultNetworkCallback exists only from API 24, so it follows just the system
        // default network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            // Older releases match any wi-fi, cellular or ethernet network that offers internet
            // capability.
            val builder = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
        }
    }

    override fun onInactive() {
        Logger.getDefaultLogger().info("ConnectivityLiveData", "remove Observers")
        super.onInactive()
        // The same callback object is registered again on the next onActive, so it has to be
        // unregistered here first.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    private fun updateConnected(value: Boolean) {
        // For example, with the flag at false, updateConnected(true) swaps it and posts. A second
        // true finds the flag already true, so the compare fails and nothing is posted.
        if (connected.compareAndSet(!value, value)) {
            postValue(value)
        }
    }

    companion object
}
