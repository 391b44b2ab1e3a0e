package com.evsatro.evsatro.ui

import android.os.Environment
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
        val activity = openTab(3)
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
