/*
 * Logs the active network info at debug level, using the application context held by FileManager.
 * It prints "null" when no network is active.
 */
package com.evsatro.cloudikefiles.cache

import android.content.Context
import android.net.ConnectivityManager
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.logging.Logger

object NetworkLogger {

    fun logActiveNetwork() {
        val cm = FileManager.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetworkInfo
        Logger.getDefaultLogger().debug("NetworkUtil", "Network: ${active ?: "null"}")
    }

}
