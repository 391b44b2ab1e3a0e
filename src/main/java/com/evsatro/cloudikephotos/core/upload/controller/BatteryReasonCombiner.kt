package com.evsatro.cloudikephotos.core.upload.controller

import com.evsatro.cloudikephotos.core.upload.UploadConfig
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.util.BatteryStateOnSubs
import com.evsatro.logging.Logger
import io.reactivex.functions.BiFunction

class BatteryReasonCombiner :
        BiFunction<BatteryStateOnSubs.BatteryStatus, UploadConfig, List<UploadStatus.Reason>> {
    override fun apply(t1: BatteryStateOnSubs.BatteryStatus,
                       t2: UploadConfig): List<UploadStatus.Reason> {
        val uploadConfig = t2
        val batteryStatus = t1
        return mutableListOf<UploadStatus.Reason>().apply {
            if (!batteryStatus.isCharging && batteryStatus.level < uploadConfig.minBatteryLevel) {
                add(UploadStatus.Reason.LOW_BATTERY)
            }
        }.apply {
            Logger.getDefaultLogger().debug("PhBatteryAnalyzer", "Reason list: $this")
        }
    }

}
