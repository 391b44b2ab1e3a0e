/*
 * Drives the app's background paths (push handling through the GMS and HMS services, push-token
 * registration, the websocket, backup reminder alarms and the boot receiver) against a
 * BackendServer that each test starts, with its url published through the BackendConfig.SETTING
 * system property. Tests that need an account sign in by writing a session from the server's state
 * into PreferencesStore. Each test then calls a service or receiver directly and checks what
 * Robolectric's shadows, the LogBook realm or the server recorded. Asynchronous work is awaited
 * with waitFor, which runs the main looper between checks.
 */
package com.evsatro.evsatro

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import com.BackendConfig
import com.backendstub.BackendServer
import com.backendstub.PushRoutes
import com.evsatro.cloudikelogbook.entity.CoreEventModel
import com.evsatro.cloudikelogbook.entity.MessageEventModel
import com.evsatro.cloudikelogbook.manager.LogBook
import com.evsatro.evsatro.notifications.GmsPushService
import com.evsatro.evsatro.notifications.HmsPushService
import com.evsatro.evsatro.notifications.PushManager
import com.evsatro.evsatro.notifications.backup.BackupNotificationReceiver
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.evsatro.work.PreferencesStore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.huawei.hms.push.RemoteMessage as HmsRemoteMessage

@RunWith(RobolectricTestRunner::class)
// App as StartTest boots it, in StartTest's sandbox (see there).
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.start"])
class BackgroundJobsTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own server
     * and its own account state.
     */
    private val server = BackendServer()

    @Before
    fun setUp() {
        server.start()
        // Set only after start, because the url is known only once the server listens. tearDown
        // clears it again.
        System.setProperty(BackendConfig.SETTING, server.url())
        LogBook.getInstance().logout()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(BackendConfig.SETTING)
    }

    /**
     * Makes the server create the account and a session, then stores both in PreferencesStore so
     * the app counts as signed in. It returns the account id, used as a push sender or socket
     * target, and the session token, which keys the server's push subscriptions.
     */
    private fun signIn(email: String): Pair<Long, String> {
        val account = server.state.account(email)
        val session = server.state.openSession(account)
        PreferencesStore.setAuthToken(session)
        PreferencesStore.setProfileUserId(account.id)
        return account.id to session
    }

    private fun notifications() = shadowOf(appContext.getSystemService(NotificationManager::class.java))

    /**
     * Polls for up to 5 seconds. Each round idles the main looper so posted work runs, and sleeps
     * so background threads can progress. The predicate runs again on every round, so any side
     * effect in it repeats. The final assertTrue checks it once more, which turns a timeout into a
     * test failure.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!what() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what())
    }

    @Test
    fun aFamilyPushIsShownOnItsChannelLoggedAndOpensNavActivity() {
        signIn("ann@example.test")
        Robolectric.setupService(GmsPushService::class.java).onMessageReceived(RemoteMessage(bundleOf(
            "execute" to "family_user_joined", "title" to "Family", "body" to "Bob joined",
            "resource" to "{\"id\":\"77\"}")))
        // Idling runs the work the service posted to the main thread, so the notification exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val shown = notifications().getNotification(130)
        assertEquals("family", shown.channelId)
        assertEquals("Bob joined", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The PendingIntent's shadow gives back the Intent a tap would launch.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NavActivity::class.java.name, tap.component!!.className)
        assertEquals(7, tap.getIntExtra("extra_type", 0))
        assertTrue(tap.getBooleanExtra("extra_logbook", false))
        LogBook.getInstance().openRealm().use {
            val logged = it.where(MessageEventModel::class.java).findFirst()!!
            assertEquals("77", logged.extra)
            assertEquals("Bob joined", logged.message)
        }
    }

    @Test
    fun pushesFromSelfOfUnknownActionsOrWhileSignedOutAreDropped() {
        val (me, _) = signIn("cy@example.test")
        val hms = Robolectric.setupService(HmsPushService::class.java)
        // Each push is followed by idling the looper, so its effect is visible before the next
        // assertion.
        fun push(vararg data: Pair<String, String>) {
            hms.onMessageReceived(HmsRemoteMessage(bundleOf("title" to "Albums", *data)))
            shadowOf(Looper.getMainLooper()).idle()
        }
        push("execute" to "photos_album_created", "sender_id" to me.toString())
        push("execute" to "photos_album_renamed")
        // Both earlier pushes must have been dropped: one names this account as sender, the other
        // has an action the app does not handle.
        assertEquals(0, notifications().size())

        // A sender id other than this account's, so the push is shown.
        push("execute" to "photos_album_created", "sender_id" to "1")
        assertEquals("family_albums", notifications().getNotification(122).channelId)

        PreferencesStore.setAuthToken(null)
        push("execute" to "show_subsciptions_screen")
        // The count stays at 1: with the token cleared, the app counts as signed out and drops the
        // push.
        assertEquals(1, notifications().size())
    }

    @Test
    fun aNewTokenIsRegisteredWithTheBackend() {
        val (_, session) = signIn("dee@example.test")
        val subscriptions = PushRoutes.subscriptions(server)
        PushManager.getInstance().onLocaleChanged(appContext)
        // The registration is asynchronous, so the test waits until the server has stored an entry
        // under this session.
        waitFor { subscriptions[session] != null }
        // Removing the entry means the later waitFor can pass only on a new registration.
        val stored = subscriptions.remove(session)!!
        assertEquals(FirebaseMessaging.getInstance().token.result, stored["push_token"])
        assertEquals("android:fcm", stored["platform"])
        assertEquals("auth_token", stored["link_with"])

        // Registered once: a refreshed token registers anew.
        Robolectric.setupService(GmsPushService::class.java).onNewToken("refreshed")
        waitFor { subscriptions[session] != null }
    }

    @Test
    fun theSocketSubscribesAfterSignInAndHandsOnEvents() {
        val (me, _) = signIn("eve@example.test")
        val app = RuntimeEnvironment.getApplication() as App
        Robolectric.buildActivity(android.app.Activity::class.java).setup()
        app.websocketManager.initialize()
        try {
            // Set to true first, so a change to false can come only from the storage_info event.
            PreferencesStore.autoQuotaExceeded = true
            // The push is resent on every poll, so the test does not depend on when the socket
            // finishes subscribing.
            waitFor {
                server.push(me, "[{\"group\":\"fs\",\"type\":\"storage_info\",\"quota_size\":\"100\",\"home_storage_size\":\"10\"}]")
                !PreferencesStore.autoQuotaExceeded
            }
            server.push(me, "[{\"_error\":{\"status\":401}}]")
            StartTestApp.awaitLogout()
        } finally {
            // In finally, so the socket is stopped even when an assertion fails.
            app.websocketManager.uninitialize()
        }
    }

    @Test
    fun remindersAreScheduledForTomorrowEveningAndShowWhatIsOff() {
        BackupNotificationScheduler.scheduleAlarms(false, true)
        val alarm = shadowOf(ConnectionManager.getContext().getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val at = java.util.Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(20, at.get(java.util.Calendar.HOUR_OF_DAY))
        // The accepted window runs from 4 to 44 hours ahead. For example, scheduling at 10:00 puts
        // 20:00 tomorrow 34 hours ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 4 * 3_600_000L..44 * 3_600_000L)
        LogBook.getInstance().openRealm().use { assertEquals(1, it.where(CoreEventModel::class.java).count()) }

        // The alarm's saved intent is handed straight to the receiver, as if the alarm had fired.
        val fired = shadowOf(alarm.operation).savedIntent
        BackupNotificationReceiver().onReceive(appContext, fired)
        val shown = notifications().getNotification(141)
        assertEquals("alerts", shown.channelId)
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // An intent with requestCode 1 must post notification 142, and tapping it must carry
        // extra_contacts.
        BackupNotificationReceiver().onReceive(appContext, Intent().putExtra("requestCode", 1))
        assertTrue(shadowOf(notifications().getNotification(142).contentIntent).savedIntent.getBooleanExtra("extra_contacts", false))
    }

    @Test
    fun bootCompletedChangesNothing() {
        signIn("fay@example.test")
        BootCompletedReceiver().onReceive(appContext, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(0, notifications().size())
        // The boot receiver must leave the stored session in place.
        assertFalse(PreferencesStore.getAuthToken() == null)
    }
}
