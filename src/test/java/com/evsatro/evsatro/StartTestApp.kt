package com.evsatro.evsatro

import android.content.ComponentName
import android.provider.Settings
import com.evsatro.cloudikephotos.core.upload.foreground.ForeService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * App as the tests boot it. Robolectric's device has no external storage volume until one is
 * added, no ANDROID_ID until one is set, and binding a service hands back no component name or
 * binder unless told which.
 */
class StartTestApp : App() {
    override fun onCreate() {
        ShadowEnvironment.addExternalDir("sdcard")
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, ForeService::class.java), ForeService().ForeBinder()
        )
        super.onCreate()
    }
}
