/*
 * Exercises ConnectionManager's sign-in, profile and logout calls and UpdateManager's update check
 * against a local BackendServer. The server's URL is put in a system property before each test and
 * removed after. Tests sign in through signIn, which authenticates and then opens the connection
 * with the returned session. They then check the stored preferences, the profile and the server's
 * session state.
 */
package com.evsatro.evsatro.work

import android.os.Looper
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.tool.UpdateManager
import com.evsatro.evsatro.tool.errors.PasswordException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// App as StartTest boots it, in StartTest's sandbox (see there).
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.start"])
class ConnectionJobsTest {
    private val server = BackendServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendConfig.SETTING, server.url())
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Removing the property keeps this server's URL from reaching a later test after the
        // server has shut down.
        System.clearProperty(BackendConfig.SETTING)
    }

    private fun signIn(email: String): String {
        // authenticate returns a pair whose first value is the session token; initConnection with
        // it must report success.
        val session = ConnectionManager.authenticate(email, true).first
        assertTrue(ConnectionManager.initConnection(session))
        return session
    }

    @Test
    fun signInLoadsTheProfileAndLogOutEndsTheSession() {
        val account = server.state.account("ann@example.test")
        // Records 2048 bytes of usage over 3 image files, which the profile must report as
        // storageSize 2048 and an image count of 3.
        account.addUsage("image", 2048, 3)
        val session = signIn("ann@example.test")

        assertEquals(session, PreferencesStore.getAuthToken())
        assertEquals(account.id, PreferencesStore.getProfileUserId())
        val profile = ConnectionManager.getUserProfile()
        assertEquals(account.quota, profile.quotaSize)
        assertEquals(2048L, profile.storageSize)
        assertEquals(3, profile.storageStats.getCountOf("image"))
        // A new account has no subscription, read as state 0.
        assertEquals(0L, profile.subscriptionState)

        ConnectionManager.destroyConnection()
        // destroyConnection clears the stored token and user id.
        assertNull(PreferencesStore.getAuthToken())
        assertNull(PreferencesStore.getProfileUserId())
        // Logging out also ends the session on the server, so the token no longer maps to an
        // account.
        assertNull(server.state.accountByToken(session))
    }

    @Test
    fun aRefusedSignInTokenRaisesPasswordException() {
        // An empty email is refused with PasswordException, and no token is stored.
        assertThrows(PasswordException::class.java) { ConnectionManager.authenticate("", true) }
        assertNull(PreferencesStore.getAuthToken())
    }

    @Test
    fun aRevokedSessionLogsOut() {
        val session = signIn("bob@example.test")
        server.state.closeSession(session)

        // The refresh with a closed session is expected to fail; runCatching keeps that failure
        // from ending the test, as the check is the logout it leads to.
        runCatching { ConnectionManager.getUserProfile().refresh() }

        // App.logout tears the connection down (on a new thread when called from the main one).
        StartTestApp.awaitLogout()
    }

    @Test
    fun updateCheckOffersANewerVersionThenLocksBelowTheMinimal() {
        var soft = 0
        var hard = 0
        // Runs the check in a coroutine and advances the main looper in 10 ms steps until it
        // completes, so work the check posts to the main thread can run; the first callback counts
        // hard locks, the second soft offers.
        val check = {
            val job = GlobalScope.async { UpdateManager.checkForUpdate({ hard++ }, { soft++ }) }
            while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        }
        // A current version of 1.1 with a minimal one of 1.0 gives one soft offer and no lock.
        server.state.androidClient.currentVersion = "1.1"
        server.state.androidClient.minimalVersion = "1.0"
        check()
        assertEquals(1, soft)
        assertEquals(0, hard)
        assertFalse(UpdateManager.isHardLocked)

        // Raising the minimal version to 2.0 gives the hard lock, and isHardLocked stays set
        // afterwards.
        server.state.androidClient.minimalVersion = "2.0"
        check()
        assertEquals(1, hard)
        assertTrue(UpdateManager.isHardLocked)
    }
}
