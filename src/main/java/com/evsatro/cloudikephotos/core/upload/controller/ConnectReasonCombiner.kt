/*
 * Maps a network state and the upload config to at most one reason. Having no connection takes
 * priority over every other case, and a Wi-Fi connection never yields a reason.
 */
package com.evsatro.cloudikephotos.core.upload.controller

import com.evsatro.cloudikephotos.core.upload.UploadConfig
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.util.NetworkStateMonitor
import com.evsatro.logging.Logger
import io.reactivex.functions.BiFunction

class ConnectReasonCombiner :
        BiFunction<NetworkStateMonitor.NetworkState, UploadConfig, List<UploadStatus.Reason>> {
    override fun apply(t1: NetworkStateMonitor.NetworkState,
                       t2: UploadConfig): List<UploadStatus.Reason> {
        val uploadConfig = t2
        val netState = t1
        return mutableListOf<UploadStatus.Reason>().apply {
            // Example: connected, not on Wi-Fi, 3G upload enabled, roaming, with roaming upload
            // disabled, gives [CONNECTION_ROAMING]. With 3G upload disabled it gives
            // [NO_CONNECTION_WIFI] whatever the roaming state.
            if (!netState.isConnected) {
                add(UploadStatus.Reason.NO_CONNECTION)
            } else if (!netState.isWifi) {
                if (!uploadConfig.threeGUploadEnabled) {
                    add(UploadStatus.Reason.NO_CONNECTION_WIFI)
                } else if (netState.isRoaming && !uploadConfig.isRoamingUploadEnabled) {
                    add(UploadStatus.Reason.CONNECTION_ROAMING)
                }
            }
        }.apply {
            Logger.getDefaultLogger().debug("PhConnectAnalyzer", "Reason list: $this")
        }
    }

}
