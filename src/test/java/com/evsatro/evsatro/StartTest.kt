package com.evsatro.evsatro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.evsatro.subscriptions.SubscriptionsActivity
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.preloader.PreloaderActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Its own sandbox (a package of its own to instrument), so the singletons App sets up don't leak
// into the library tests that share Robolectric's class loader.
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.start"])
class StartTest {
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

    /** The next screen the activity opens for a result with this request code, waiting for it. */
    private fun awaitForResult(activity: Activity, requestCode: Int): Intent {
        var found: Intent? = null
        settle {
            val next = shadowOf(activity).nextStartedActivityForResult
            if (next?.requestCode == requestCode) found = next.intent
            found != null
        }
        assertNotNull(found)
        return found!!
    }

    /** Waits for work the screen handed to background threads to come back to the main thread. */
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun signInWithoutSubscriptionOffersPlansThenFirstRunSetup() {
        server.state.account("ann@example.test")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        val signIn = awaitForResult(activity, 101)
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "ann@example.test"))
        val plans = awaitForResult(activity, 100)
        assertEquals(SubscriptionsActivity::class.java.name, plans.component!!.className)
        assertNotNull(com.evsatro.evsatro.work.PreferencesStore.getAuthToken())

        shadowOf(activity).receiveResult(plans, Activity.RESULT_CANCELED, null)
        assertEquals(PreloaderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
