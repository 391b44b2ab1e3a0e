package com.evsatro.evsatro.ui

import android.app.Activity
import android.app.AppOpsManager
import android.content.DialogInterface
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.evsatro.ui.cleaner.CleanerRootVM
import com.evsatro.evsatro.ui.cleaner.CleanerState
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/**
 * The Cleaner tab's jobs as App joins them: CleanerHelper.prepareCleaner (App.clearCaches) analyses
 * with storage access, CleanerRootVM (the tab's state, which picks the screen) waits for every
 * cleaner, and clean frees the selected download; the tab's screens ask for access, stop and cancel.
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

    /** Links back to their own folder: a scan or a sweep of empty folders there runs until stopped. */
    private fun loopBack(dir: File) = listOf("a", "b").forEach { Files.createSymbolicLink(File(dir, it).toPath(), Paths.get(".")) }

    /**
     * Stop is pressed once every cleaner has begun and the screen shows what was found or freed. On a
     * loaded machine the cleaners run late: stopped earlier, nothing is found or freed (so no analysed
     * or freed screen comes), or a cleaner cancelled before it began never ends.
     */
    private fun settleBeforeStop(shows: () -> Boolean) =
        settle { shows() && CleanerHelper.cleaners.values.none { it.state.value is com.evsatro.cloudikecleaner.core.cleaner.CleanerState.Idle } }

    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun theInactiveScreenAsksForAllFilesAccessThenShowsThatNothingIsFound() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // all-files access then follows the permission, which is not granted yet
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        CleanerHelper.prepareCleaner()
        val activity = openTab(3)
        settle { activity.findViewById<View>(R.id.inactiveActionButton) != null }
        val button = activity.findViewById<TextView>(R.id.inactiveActionButton)
        assertEquals(activity.getString(R.string.a_preloader_allowAccess), button.text.toString())
        button.performClick()
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.intent.action)
        downloadToClean().delete() // grants the access; nothing is left to find
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        settle { activity.findViewById<View>(R.id.emptyScanButton) != null }
        assertTrue(activity.findViewById<View>(R.id.emptyScanButton).isShown)
    }

    @Test
    fun analysingStopsWhenAskedAndShowsWhatItHasFound() {
        loopBack(downloadToClean().parentFile!!)
        CleanerHelper.prepareCleaner()
        val activity = openTab(3)
        val found = activity.getString(R.string.l_cleaner_scanFoundUnusedFiles)
        settleBeforeStop { activity.findViewById<TextView>(R.id.itemTitle)?.text?.toString() == found }
        activity.findViewById<View>(R.id.stopScanningButton).performClick()
        confirm()
        settle { activity.findViewById<View>(R.id.download_row) != null }
        assertTrue(activity.findViewById<View>(R.id.download_row).isShown)
    }

    @Test
    fun cleaningIsCancelledFromItsScreenAndShowsWhatItFreed() {
        val download = downloadToClean()
        CleanerHelper.prepareCleaner()
        val activity = openTab(3)
        settle { activity.findViewById<View>(R.id.download_checkbox)?.hasOnClickListeners() == true }
        loopBack(download.parentFile!!)
        activity.findViewById<View>(R.id.download_checkbox).performClick()
        activity.findViewById<View>(R.id.clean_button).performClick()
        // the cleaning screen counts the download as freed (the sweep of empty folders then runs on)
        settleBeforeStop { activity.findViewById<TextView>(R.id.cleanedSizeText)?.text?.startsWith(formatByteCount(2048, longBase = 1000) + " /") == true }
        activity.findViewById<View>(R.id.stopCleaningButton).performClick()
        confirm()
        settle { activity.findViewById<View>(R.id.freedUpTitle) != null }
        assertEquals(activity.getString(R.string.l_cleaner_freedUpTitle, formatByteCount(2048)),
            activity.findViewById<TextView>(R.id.freedUpTitle).text.toString())
        assertFalse(download.exists())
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

    @Test
    fun afterACleanThatFreedNothingTheTabOpensOnANewAnalysis() {
        val download = downloadToClean()
        CleanerHelper.prepareCleaner()
        val vm = CleanerRootVM()
        settle { vm.state.value is CleanerState.Analyzed }
        val items = (CleanerHelper.cleaners[CleanerType.DOWNLOAD]!!.state.value as com.evsatro.cloudikecleaner.core.cleaner.CleanerState.Analyzed<*>).items
        download.delete() // gone before the clean: nothing is freed
        CleanerHelper.clean(mapOf(CleanerType.DOWNLOAD to items))
        settle { vm.state.value is CleanerState.Cleaned }
        assertEquals(0L, (vm.state.value as CleanerState.Cleaned).size)
        val activity = openTab(3)
        settle { activity.findViewById<View>(R.id.emptyScanButton) != null }
        assertTrue(activity.findViewById<View>(R.id.emptyScanButton).isShown)
    }
}
