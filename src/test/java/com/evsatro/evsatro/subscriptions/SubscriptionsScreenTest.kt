/*
 * Robolectric test of the subscriptions screen against a local BackendServer. A session is opened
 * for a registered account and the screen is built. The test waits for a purchasable row, taps it
 * and expects the store's refusal toast. The server must not record any subscription. Setup,
 * teardown and settle work as in StartTest.
 */
package com.evsatro.evsatro.subscriptions

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.work.ConnectionManager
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.start"])
class SubscriptionsScreenTest {
    /**
     * A new server for each test instance. Its URL goes into BackendConfig.SETTING so the screen's
     * calls reach it.
     */
    private val server = BackendServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendConfig.SETTING, server.url())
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

    /** The plans come from the stand-in's provisioning list; the store here answers unpaid. */
    @Test
    fun plansAreListedAndBuyingOneIsRefusedByTheStore() {
        // The connection has to be set up with a live session before the screen is built, or its
        // plan requests would have no token.
        ConnectionManager.initConnection(server.state.openSession(server.state.account("ann@example.test")))
        val activity = Robolectric.buildActivity(SubscriptionsActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.subscriptionsList)
        var row: View? = null
        // The list fills in asynchronously. Each poll builds a view for every adapter position and
        // keeps the first one with a clickable container, since not every row has one.
        settle {
            val adapter = list.adapter
            row = (0 until (adapter?.count ?: 0)).map { adapter.getView(it, null, list) }
                .firstOrNull { it.findViewById<View>(R.id.clickable_container) != null }
            row != null
        }
        // The first purchasable row's title comes from the server's plan list.
        assertEquals("100 GB", row!!.findViewById<TextView>(R.id.title).text.toString())

        row!!.findViewById<View>(R.id.clickable_container).performClick()
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.l_subscriptions_unavailablePurchaseError),
            ShadowToast.getTextOfLatestToast())
        // The refused purchase leaves the account's subscription state at 0.
        assertTrue(server.state.account("ann@example.test").subscriptionState == 0L)
    }
}
