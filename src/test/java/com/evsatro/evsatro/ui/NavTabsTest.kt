/*
 * Opens NavActivity against a BackendServer shared by the whole class, for an account that is
 * signed in on a device made to look online. It checks that each bottom tab shows its root
 * fragment and that the last tab chosen is reopened on the next start. It also checks the version
 * check: a minimum version above the app's opens UpdateHardBlockActivity, while a newer optional
 * version shows a dialog whose button opens the store. Because the server is shared, setUp clears
 * the version fields before each test so that a test's versions do not reach the next one.
 */
package com.evsatro.evsatro.ui

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.work.ConnectionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vestel.cloud.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: NavActivity's websocket and update check stay with App
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.navtabs"])
class NavTabsTest {
    @Before
    fun setUp() {
        // Both versions are cleared here because the companion's server keeps its state across the
        // tests of this class.
        server.state.androidClient.currentVersion = null
        server.state.androidClient.minimalVersion = null
        System.setProperty(BackendConfig.SETTING, server.url())
        server.state.account("tabs@example.test")
        // A device online on a validated network, with the permissions the libraries check
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted before the network state is faked.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The capabilities mark the active network as having internet and being validated, so the
        // app treats the device as online.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // authenticate returns a pair, and its first value opens the connection.
        ConnectionManager.initConnection(ConnectionManager.authenticate("tabs@example.test", true).first)
        com.evsatro.evsatro.App.clearCaches() // as the first-run setup does on its way to the tabs
    }

    @After
    fun tearDown() {
        System.clearProperty(BackendConfig.SETTING)
    }

    /**
     * The looper is idled after setup so that navigation posted during create has run before the
     * caller checks the screen.
     */
    private fun open(): NavActivity = Robolectric.buildActivity(NavActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun shownTab(activity: NavActivity): String {
        // The tab on screen is the primary navigation fragment of the NavHostFragment's child
        // manager, identified by its class name.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment!!.javaClass.simpleName
    }

    @Test
    fun eachTabOpensItsRootAndTheLastOneReopensOnTheNextStart() {
        val activity = open()
        assertEquals("PhotosRootFragment", shownTab(activity))
        // A linkedMapOf keeps the insertion order, so the tabs are selected in the order listed.
        val tabs = linkedMapOf(R.id.fragment_contacts to "ContactsRootFragment", R.id.fragment_cleaning to "CleanerRootFragment",
            R.id.fragment_files to "FilesRootFragment", R.id.fragment_more to "MoreRootFragment")
        for ((item, root) in tabs) {
            activity.findViewById<BottomNavigationView>(ViewIds.bottom_nav_view).selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(root, shownTab(activity))
        }
        // A second NavActivity opens on More, the last tab selected in the loop.
        assertEquals("MoreRootFragment", shownTab(open()))
    }

    @Test
    fun aRequiredVersionAboveTheAppsOpensTheUpdateBlock() {
        // With 99.0 as both the current and the minimum version, the app falls below the minimum,
        // which must block it.
        server.state.androidClient.currentVersion = "99.0"
        server.state.androidClient.minimalVersion = "99.0"
        val activity = open()
        // The check runs in the background, so the test polls for a started activity for up to 10
        // seconds.
        val end = System.currentTimeMillis() + 10_000
        var next = shadowOf(activity).nextStartedActivity
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(activity).nextStartedActivity
        }
        assertEquals(UpdateHardBlockActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun anOptionalNewerVersionIsOfferedInADialogWhoseButtonOpensTheStore() {
        server.state.androidClient.currentVersion = "99.0"
        // A 0.1 minimum does not block, so only the offer of 99.0 remains.
        server.state.androidClient.minimalVersion = "0.1"
        open()
        val end = System.currentTimeMillis() + 10_000
        // The test polls until the dialog is actually showing, not just created.
        while (ShadowDialog.getLatestDialog()?.isShowing != true && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.update_message).text.contains("99.0"))
        dialog.findViewById<View>(R.id.update_button).performClick()
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("market://details?id=${RuntimeEnvironment.getApplication().packageName}", store.dataString)
    }

    /** One stand-in for the sandbox: the update check keeps the server URL it first used. */
    companion object {
        /**
         * Started once, when the companion is first used, and shared by every test in the class.
         */
        val server = BackendServer().apply { start() }
    }
}
