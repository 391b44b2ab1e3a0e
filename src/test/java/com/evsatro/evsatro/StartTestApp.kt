package com.evsatro.evsatro

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.evsatro.cloudikephotos.core.upload.foreground.ForeService
import com.evsatro.evsatro.work.PreferencesStore
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * App as the tests boot it. Robolectric's device has no external storage volume until one is
 * added, no ANDROID_ID until one is set, binding a service hands back no component name or
 * binder unless told which (the photo uploads' ForeService is created, as binding would), and
 * WorkManager's startup provider is not run.
 */
open class StartTestApp : App() {
    /** The photo uploads' foreground service, created as binding it would. */
    internal lateinit var uploadService: ForeService

    override fun onCreate() {
        ShadowEnvironment.addExternalDir("sdcard")
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        uploadService = Robolectric.buildService(ForeService::class.java).create().get()
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, ForeService::class.java), uploadService.onBind(Intent()))
        if (WorkManagerImpl.getInstance() == null) WorkManager.initialize(this, Configuration.Builder().build())
        super.onCreate()
    }

    /**
     * Robolectric ends each test here. The screens the test opened are closed, and the web-socket
     * manager, which outlives the test in its sandbox, lets go of this test's stand-in as on
     * logging out, or it would keep reconnecting to it.
     */
    override fun onTerminate() {
        com.evsatro.evsatro.ui.closeScreens()
        websocketManager.uninitialize()
        super.onTerminate()
    }

    companion object {
        /**
         * Waits until a logout has cleared the session and run to its end. Its navigation is then
         * queued on the main looper: idling that with no screen resumed would exit the process.
         */
        fun awaitLogout() {
            val until = System.currentTimeMillis() + 5000
            fun running() = Thread.getAllStackTraces().values.any { s -> s.any { it.methodName == "performLogout" } }
            while ((PreferencesStore.getAuthToken() != null || running()) && System.currentTimeMillis() < until) Thread.sleep(20)
            assertNull(PreferencesStore.getAuthToken())
        }
    }
}
