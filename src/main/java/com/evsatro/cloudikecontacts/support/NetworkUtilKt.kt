/*
 * Reads the active network from ConnectivityManager to tell whether traffic goes over a roaming
 * cellular link and whether the device is connected. Both checks branch on Android P: from P on
 * they inspect the active network's NetworkCapabilities, below it the older NetworkInfo. isRoaming
 * takes its Context from ContactManager, so it needs ContactManager.initialize to have run;
 * isConnected takes its own Context.
 */
package com.evsatro.cloudikecontacts.support

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.logging.Logger

/**
 * On P and later all four must hold: internet, validated, cellular transport and no NOT_ROAMING
 * capability; a validated Wi-Fi network therefore gives false. With no active network it logs an
 * error and gives false.
 */
val isRoaming: Boolean
  get() {
    val cm = ContactManager.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val nwInfo = cm.getNetworkCapabilities(cm.activeNetwork)
      if (nwInfo != null) {
        Logger.getDefaultLogger().debug(
            "NetworkUtil", "cellular: ${nwInfo.hasTransport(
            NetworkCapabilities.TRANSPORT_CELLULAR
        )}, roaming: ${!nwInfo.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
        )}"
        )
        return nwInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            nwInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            nwInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !nwInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
      } else {
        Logger.getDefaultLogger().error("NetworkUtil", "capabilities not found")
        return false
      }
    } else {
      val nwInfo = cm.activeNetworkInfo
      if (nwInfo != null) {
        Logger.getDefaultLogger().debug(
            "NetworkUtil", "cellular: ${nwInfo.type == ConnectivityManager.TYPE_MOBILE}, roaming: ${nwInfo.isRoaming}"
        )
        return nwInfo.type == ConnectivityManager.TYPE_MOBILE &&
            nwInfo.isRoaming
      } else {
        Logger.getDefaultLogger().error("NetworkUtil", "networkInfo not found")
        return false
      }
    }
  }

fun isConnected(context: Context): Boolean {
  val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return capabilities.hasCapability(
        NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  } else {
    // Below P a network that is still connecting also counts as connected, while on P and later it
    // must already be validated.
    val nwInfo = cm.activeNetworkInfo ?: return false
    return nwInfo.isConnectedOrConnecting
  }
}
