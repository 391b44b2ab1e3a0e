package com.evsatro.evsatro.ui

import android.os.Environment
import android.os.Looper
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.evsatro.ui.cleaner.CleanerRootVM
import com.evsatro.evsatro.ui.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.evsatro.work.PreferencesStore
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
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.start"])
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

    @Test
    fun analysingFindsTheDownloadThenCleaningFreesIt() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val sdcard = Environment.getExternalStorageDirectory()
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath())
        val download = File(sdcard, "Download/old.zip")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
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
