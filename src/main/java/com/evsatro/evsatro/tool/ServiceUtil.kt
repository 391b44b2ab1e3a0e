package com.evsatro.evsatro.tool

import android.content.Context
import android.util.Log
import com.evsatro.logging.Logger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability

/**
 * Detects which mobile services are on the device and logs each check. Google services are checked
 * first, so a device with both reports GOOGLE_SERVICES. A null context makes both checks false,
 * which yields UNDEFINED_SERVICES and logs an error.
 */
object ServiceUtil {

    fun getServiceType(context: Context?): ServiceType {
        return when {
            isGmsAvailable(context) -> ServiceType.GOOGLE_SERVICES
            isHmsAvailable(context) -> ServiceType.HUAWEI_SERVICES
            else -> {
                Logger.getDefaultLogger().error("ServiceUtil", "mobile services are not installed")
                ServiceType.UNDEFINED_SERVICES
            }
        }
    }

    fun isHmsAvailable(context: Context?): Boolean {
        // Short-circuits on a null context before calling the availability API.
        val result = context != null &&
            HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) ==
            com.huawei.hms.api.ConnectionResult.SUCCESS

        Log.i("ServiceUtil", "isHmsAvailable: $result")
        return result
    }

    fun isGmsAvailable(context: Context?): Boolean {
        val result = context != null &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

        Log.i("ServiceUtil", "isGmsAvailable: $result")
        return result
    }
}
