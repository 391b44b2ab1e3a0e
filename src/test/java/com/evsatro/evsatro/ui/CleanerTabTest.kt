package com.evsatro.evsatro.ui

import android.os.Environment
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import org.robolectric.RuntimeEnvironment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.evsatro.ui.cleaner.CleanerRootVM
import com.evsatro.evsatro.ui.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The Cleaner tab's jobs as App joins them: CleanerHelper.prepareCleaner (App.clearCaches) analyses
 * with storage access, CleanerRootVM (the tab's state, which picks the screen) waits for every
 * cleaner, and clean frees the selected download.
 */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: the tab opens NavActivity, whose websocket and update check stay with App
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.cleanertab"])
class CleanerTabTest {
    private val server = BackendServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendConfig.SETTING, server.url())
        val account = server.state.account("cleaner@example.test")
        PreferencesStore.setAuthToken(server.state.openSession(account))
        PreferencesStore.setProfileUserId(account.id)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(BackendConfig.SETTING)
    }

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun downloadToClean(): File {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val sdcard = Environment.getExternalStorageDirectory()
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath())
        return File(sdcard, "Download/old.zip").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
    }

    @Test
    fun analysedTabOpensThePerFileListOfDownloads() {
        downloadToClean()
        CleanerHelper.prepareCleaner()
        PreferencesStore.setLastOpenedFragment(3)
        // The Photos tab (the graph's start) is not in the build yet: it opens as an empty screen
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(a: Activity, b: Bundle?) {
                (a as FragmentActivity).supportFragmentManager.fragmentFactory = object : FragmentFactory() {
                    override fun instantiate(cl: ClassLoader, name: String) = runCatching { super.instantiate(cl, name) }.getOrElse { Fragment() }
                }
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        val activity = Robolectric.buildActivity(NavActivity::class.java).setup().get()
        settle { activity.findViewById<View>(R.id.download_row)?.hasOnClickListeners() == true }
        activity.findViewById<View>(R.id.download_row).performClick()
        settle { activity.findViewById<RecyclerView>(R.id.rvList)?.childCount == 1 }
        assertEquals("old.zip", activity.findViewById<TextView>(R.id.tvItemTitle).text.toString())
    }

    @Test
    fun analysingFindsTheDownloadThenCleaningFreesIt() {
        val download = downloadToClean()
        CleanerHelper.prepareCleaner()
        val vm = CleanerRootVM()
        settle { vm.state.value is CleanerState.Analyzed }
        assertEquals(1L, (vm.state.value as CleanerState.Analyzed).size)
        val items = (CleanerHelper.cleaners[CleanerType.DOWNLOAD]!!.state.value as com.evsatro.cloudikecleaner.core.cleaner.CleanerState.Analyzed<*>).items
        CleanerHelper.clean(mapOf(CleanerType.DOWNLOAD to items))
        settle { vm.state.value is CleanerState.Cleaned }
        assertEquals(2048L, (vm.state.value as CleanerState.Cleaned).size)
        assertFalse(download.exists())
    }
}
