/*
 * Maps one battery reading and the upload config to a reason list that holds LOW_BATTERY only when
 * the device is not charging and its level is below minBatteryLevel.
 */
package com.evsatro.cloudikephotos.core.upload.controller

import com.evsatro.cloudikephotos.core.upload.UploadConfig
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.util.BatteryStateObservable
import com.evsatro.logging.Logger
import io.reactivex.functions.BiFunction

class BatteryReasonCombiner :
        BiFunction<BatteryStateObservable.BatteryStatus, UploadConfig, List<UploadStatus.Reason>> {
    override fun apply(t1: BatteryStateObservable.BatteryStatus,
                       t2: UploadConfig): List<UploadStatus.Reason> {
        val uploadConfig = t2
        val batteryStatus = t1
        return mutableListOf<UploadStatus.Reason>().apply {
            // Example: with minBatteryLevel 20, a level of 15 while not charging gives
            // [LOW_BATTERY]. A level of 20, or a level of 15 while charging, gives an empty list.
            if (!batteryStatus.isCharging && batteryStatus.level < uploadConfig.minBatteryLevel) {
                add(UploadStatus.Reason.LOW_BATTERY)
            }
        }.apply {
            Logger.getDefaultLogger().debug("PhBatteryAnalyzer", "Reason list: $this")
        }
    }

}
