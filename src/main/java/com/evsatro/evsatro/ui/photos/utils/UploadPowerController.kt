/*
 * Switches the upload manager's minimum battery level between a foreground value and a background
 * value by counting started activities through lifecycle callbacks. Each activity start applies
 * the lower foreground value. When a stop brings the count back to zero, the higher background
 * value is applied. None of this happens until the object is registered as activity lifecycle
 * callbacks.
 */
package com.evsatro.evsatro.ui.photos.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.evsatro.cloudikephotos.core.PhotoManager

class UploadPowerController(private val appContext: Context) : Application.ActivityLifecycleCallbacks {
    private var startedActivityCount = 0
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Logs only on the first start, but the foreground value is written on every start. copy
        // keeps the rest of the config unchanged.
        if (startedActivityCount == 0) Log.d("BatteryLevelCtrl", "App goes to foreground")
        PhotoManager.uploadManager.config = (
            PhotoManager.uploadManager.config
                .copy(minBatteryLevel = FOREGROUND_MIN_BATTERY)
        )
        startedActivityCount++
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // The count drops before the check, so the last stopped activity brings it to zero. For
        // example, one start and then one stop give 1 and then 0.
        startedActivityCount--
        if (startedActivityCount == 0) {
            Log.d("BatteryLevelCtrl", "App goes to background")
            PhotoManager.uploadManager.config = (
                PhotoManager.uploadManager.config
                    .copy(minBatteryLevel = BACKGROUND_MIN_BATTERY)
            )
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    companion object {
        private const val FOREGROUND_MIN_BATTERY = 0.05f
        private const val BACKGROUND_MIN_BATTERY = 0.3f
    }
}
