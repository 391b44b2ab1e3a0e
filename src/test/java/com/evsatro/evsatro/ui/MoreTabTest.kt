/*
 * Drives the More tab of NavActivity through Robolectric against a local BackendServer that holds
 * one signed-in account. Each test runs the same cycle: setUp starts the server, points the app at
 * it, fills the account's usage and opens a session; openMore then builds NavActivity reopened on
 * More; click and settle step the main looper until the backend's answers reach the screen; the
 * assertions then read the views, the preferences or the server's state. tearDown shuts the server
 * down and clears the property, so the next test starts from its own server.
 */
package com.evsatro.evsatro.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.evsatro.evsatro.notifications.GmsPushService
import com.evsatro.evsatro.notifications.NotificationsHelper
import com.google.firebase.messaging.RemoteMessage
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.AppConfig
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.cloudikelogbook.manager.LogBook
import com.evsatro.evsatro.LoginActivity
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.tool.LogUtils
import com.evsatro.evsatro.ui.more.security.PinActivity
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream

/** The More tab's jobs, for a signed-in account. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.moretab"])
class MoreTabTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and state; it is
     * started in setUp and shut down in tearDown.
     */
    private val server = BackendServer()
    /**
     * Lazy, so the account is created on first use in setUp, after the server has started.
     */
    private val account by lazy { server.state.account("more@example.test") }

    @Before
    fun setUp() {
        server.start()
        // The app reads its backend address from this system property, and tearDown clears it
        // again.
        System.setProperty(BackendConfig.SETTING, server.url())
        account.name = "Ann More"
        // 3L shl 30 is 3,221,225,472 bytes in 30 images. The header shows this as "3 GB … (30%
        // used)" and the statistics list as "30 items".
        account.addUsage("image", 3L shl 30, 30)
        // Opens a session for the account on the server and hands it to the connection, so the
        // screens load this account's profile.
        ConnectionManager.initConnection(server.state.openSession(account))
    }

    @After
    fun tearDown() = server.shutdown().also { System.clearProperty(BackendConfig.SETTING) }

    /** Runs the main looper until the condition holds (ten seconds at most). */
    private fun settle(until: () -> Boolean) {
        // The loop returns quietly if the condition never holds, so a timeout is reported by the
        // assertion that follows, not here.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    private fun Activity.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /**
     * Waits for the view because it may only appear once a fragment has been attached after an
     * earlier step.
     */
    private fun Activity.click(id: Int) {
        settle { findViewById<View>(id) != null }
        findViewById<View>(id).performClick()
        // Idling after the click runs whatever the click posted to the main thread, such as a
        // fragment transaction or a dialog, before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** NavActivity reopening the More tab, as it does when More was the last tab open. */
    private fun openMore(): ActivityController<NavActivity> {
        // NavActivity reads this preference on create and opens that tab.
        PreferencesStore.setLastOpenedFragment(NavActivity.destinationToTab(R.id.fragment_more))
        // setup() takes the activity through create, start and resume, so the More screen is live
        // when it returns.
        return Robolectric.buildActivity(NavActivity::class.java).setup()
    }

    @Test
    fun theHeaderShowsTheAccountAndItsStorageAndIsRefreshedOnResume() {
        val more = openMore()
        val activity = more.get()
        // The storage line fills in only after the backend answers, so the test waits for the
        // leading "3" before reading the header.
        settle { activity.text(R.id.storage_text)?.startsWith("3") == true }
        assertEquals("Ann More", activity.text(R.id.account_name))
        // the toolbar's texts read dark on the light bar
        val dark = activity.getColor(R.color.text_primary)
        assertEquals(listOf(dark, dark), listOf(R.id.toolbar_title, R.id.toolbar_logout).map { activity.findViewById<TextView>(it).currentTextColor })
        // 3 GB out of the 10 GB the header reports gives 30%.
        assertEquals("3 GB of 10 GB (30% used)", activity.text(R.id.storage_text))

        // Adding 2 GiB brings the total to 5 GiB, which is 50% of 10 GB, but only once the header
        // reloads.
        account.addUsage("video", 2L shl 30, 1)
        // The pause and resume make the header load the usage again; with no resume it would keep
        // showing 3 GB.
        more.pause().resume()
        settle { activity.text(R.id.storage_text)?.startsWith("5") == true }
        assertEquals("5 GB of 10 GB (50% used)", activity.text(R.id.storage_text))
    }

    @Test
    fun logOutAsksFirstThenReturnsToSignInWithTheSessionCleared() {
        val activity = openMore().get()
        // The logout button does not log out directly: it opens a confirmation dialog, and nothing
        // is cleared until that dialog is accepted.
        activity.click(R.id.toolbar_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // StartTestApp.awaitLogout() is called before any check on what the activity started.
        StartTestApp.awaitLogout()
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The stored auth token has to be gone, not just the screen replaced.
        assertNull(PreferencesStore.getAuthToken())
    }

    @Test
    fun storageStatisticsListEachFileTypeWithItsSizeAndCount() {
        // 5L shl 20 is 5,242,880 bytes in 2 videos. Together with setUp's images this gives
        // exactly two types, so the list has two rows.
        account.addUsage("video", 5L shl 20, 2)
        val activity = openMore().get()
        activity.click(R.id.statistics_layout)
        val list = activity.findViewById<RecyclerView>(R.id.rvStatistic)
        // The rows arrive from the backend asynchronously, so the test waits for both of them.
        settle { list.childCount == 2 }
        // Rows are keyed by their name so the checks do not depend on the order the list shows
        // them in.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
            .associate { it.findViewById<TextView>(R.id.etName).text.toString() to it }
        assertEquals("30 items", rows.getValue("Images").findViewById<TextView>(R.id.etCount).text.toString())
        // 5,242,880 bytes is shown as "5 MB".
        assertEquals("5 MB", rows.getValue("Videos").findViewById<TextView>(R.id.etSize).text.toString())
    }

    @Test
    fun settingsSwitchAutoUploadAndItsOptionsThePinLockAndBiometricUnlock() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        PreferencesStore.isAutoUpload = false
        // With a PIN already stored, the settings show the change-PIN row, which is checked below.
        PreferencesStore.securityPinCode = "1234"
        val biometric = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        // The biometric manager is made to report that it can authenticate, so the biometric row
        // can be turned on.
        Shadow.extract<ShadowBiometricManager>(biometric).setCanAuthenticate(true)
        val activity = openMore().get()
        activity.click(R.id.settings_button)
        activity.click(R.id.autoUploadRow)
        assertTrue(PreferencesStore.isAutoUpload)
        // Tapping the video row and then the cellular row leaves video uploads on and takes away
        // the Wi-Fi-only rule, as the two assertions after these taps check.
        activity.click(R.id.videoUploadRow)
        activity.click(R.id.cellularUploadRow)
        assertTrue(PreferencesStore.isAutoUploadVideo)
        assertFalse(PreferencesStore.isAutoUploadWifi)
        assertTrue(activity.findViewById<View>(R.id.changePinRow).isShown)
        activity.click(R.id.pinLockRow)
        assertTrue(PreferencesStore.isSecurityUsePin)
        activity.click(R.id.biometricRow)
        assertTrue(PreferencesStore.isSecurityUseBiometric)
        activity.click(R.id.changePinRow)
        // The change-PIN row starts PinActivity for a result, not as a plain activity.
        assertEquals(PinActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        activity.click(R.id.selectFoldersRow)
        // The folders screen replaces the settings inside the tab, which shows in its toolbar
        // title.
        settle { activity.text(R.id.toolbar_title) == activity.getString(R.string.a_settings_selectFolders) }
        assertEquals(activity.getString(R.string.a_settings_selectFolders), activity.text(R.id.toolbar_title))
    }

    @Test
    fun aboutShowsTheVersionRatesClearsTheCacheAndOpensTheLegalPage() {
        val activity = openMore().get()
        activity.click(R.id.about_button)
        // "1.0" is the versionText the test build shows.
        assertEquals("1.0", activity.text(R.id.versionText))
        activity.click(R.id.rateAppButton)
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)

        // A 4096-byte file is written into the cache directory so there is something for the
        // clear-cache step to remove.
        val cached = File(FileManager.cacheManager.ensureCacheDir(), "old.bin").apply { writeBytes(ByteArray(4096)) }
        activity.click(R.id.clearCacheButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The cache is cleared after the dialog is confirmed and not at once, so the test waits
        // for the file to go.
        settle { !cached.exists() }
        assertFalse(cached.exists())

        activity.click(R.id.legalButton)
        settle { activity.text(R.id.toolbar_title) == activity.getString(R.string.l_common_legalAndTermsTitle) }
        assertEquals(activity.getString(R.string.l_common_legalAndTermsTitle), activity.text(R.id.toolbar_title))
        assertEquals(activity.getColor(R.color.text_primary), activity.findViewById<TextView>(R.id.toolbar_title).currentTextColor)
        // the page it loads is the app's own asset
        val page = Uri.parse(shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The WebView is loaded from the APK's assets and not from the network.
        assertEquals("file:///android_asset/legal.html", page.toString())
        // lastPathSegment of that URL is "legal.html", which is opened from the assets to show the
        // file exists and holds HTML.
        assertTrue(activity.assets.open(page.lastPathSegment!!).reader().readText().contains("<html", ignoreCase = true))
    }

    /** A tap on a reminder or a family push reaches the running screen (single top) and opens what it is about. */
    @Test
    fun aTappedNotificationOpensItsScreenAndTheReminderGoesAway() {
        val more = openMore()
        val activity = more.get()
        // singleTop makes a notification's intent arrive in onNewIntent of this same instance,
        // which is what tap() simulates.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, activity.packageManager.getActivityInfo(activity.componentName, 0).launchMode)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // tap takes the intent saved in the content PendingIntent of the notification posted under
        // the given id, delivers it as a new intent, then idles the looper so the navigation runs.
        fun tap(id: Int) = more.newIntent(shadowOf(notifications.getNotification(id).contentIntent).savedIntent)
            .also { shadowOf(Looper.getMainLooper()).idle() }
        NotificationsHelper.showAutoUploadNotification()
        tap(141)
        settle { activity.text(R.id.toolbar_title) == activity.getString(R.string.a_common_settings) }
        assertEquals(activity.getString(R.string.a_common_settings), activity.text(R.id.toolbar_title))
        // Once it has been opened, the reminder is cancelled and no longer posted.
        assertNull(notifications.getNotification(141))

        val tabs = activity.findNavController(R.id.nav_host_fragment)
        NotificationsHelper.showBackupNotification()
        tap(142)
        // The backup notification leaves More for the contacts tab.
        settle { tabs.currentDestination?.id == R.id.fragment_contacts }
        assertEquals(R.id.fragment_contacts, tabs.currentDestination?.id)

        // A push with execute "family_user_joined" goes through the push service, which posts the
        // notification that is tapped next.
        Robolectric.setupService(GmsPushService::class.java).onMessageReceived(RemoteMessage(bundleOf(
            "execute" to "family_user_joined", "body" to "Bob joined", "resource" to "{\"id\":\"7\"}")))
        tap(130)
        settle { activity.text(R.id.toolbar_title) == activity.getString(R.string.a_more_notifications) }
        // The family notification keeps the app on the More tab and opens its notifications screen
        // there.
        assertEquals(R.id.fragment_more, tabs.currentDestination?.id)
        assertEquals(activity.getString(R.string.a_more_notifications), activity.text(R.id.toolbar_title))
    }

    @Test
    fun feedbackIsSentOnceBothFieldsAreValidWithTheZippedLogsTheStandInAsksFor() {
        // An error is logged first so that there are logs to zip into the feedback.
        LogUtils.logError("Test", "something went wrong")
        val activity = openMore().get()
        activity.click(R.id.about_button)
        activity.click(R.id.sendFeedbackButton)
        val send = activity.findViewById<View>(R.id.toolbar_send)
        activity.findViewById<EditText>(R.id.feedback_email).setText("ann@example.test")
        activity.findViewById<EditText>(R.id.feedback_message).setText("abc")
        // "abc" with a valid address still leaves Send disabled, so the message length alone keeps
        // it off.
        assertFalse(send.isEnabled)
        // The %, &, + and : characters must reach the server unchanged, as the assertion on
        // feedback.comment checks.
        activity.findViewById<EditText>(R.id.feedback_message).setText("Stops at %61: photos & videos + 1")
        // the toolbar's title and Send read on the light bar
        assertEquals(listOf(R.color.text_primary, R.color.primary).map { activity.getColor(it) },
            listOf(R.id.toolbar_title, R.id.toolbar_send).map { activity.findViewById<TextView>(it).currentTextColor })
        send.performClick()
        // The feedback record has to exist with its logs attached before it is read, since the
        // logs arrive in a later step.
        settle { server.state.feedback.singleOrNull()?.logs != null }
        val feedback = server.state.feedback.single()
        assertEquals("ann@example.test" to "Stops at %61: photos & videos + 1", feedback.email to feedback.comment)
        // The first entry of the uploaded zip must be a .sessionlogfull file.
        assertTrue(ZipInputStream(ByteArrayInputStream(feedback.logs)).nextEntry.name.endsWith(".sessionlogfull"))
    }

    @Test
    fun theNotificationsFeedShowsTheLogBooksEventsByDayNewestFirst() {
        // logout is called on the shared LogBook instance before the two events are written to it.
        val book = LogBook.getInstance().apply { logout() }
        val now = System.currentTimeMillis()
        // The two events are 2 ms and 1 ms old, so both fall on today and the member event is the
        // newer one.
        book.logAutoUploadEnabled(now - 2)
        book.logMemberJoined("m1", now - 1, "Ann joined your family")
        val activity = openMore().get()
        activity.click(R.id.notifications_button)
        val list = activity.findViewById<RecyclerView>(R.id.notificationsRecycler)
        // Three rows: one date header for today, then the two events.
        settle { list.childCount == 3 }
        // The rows go header first, then the newest event (member joined), then the older
        // auto-upload event.
        assertEquals(listOf(DateUtils.formatDateTime(activity, now, DateUtils.FORMAT_SHOW_DATE), "Ann joined your family",
            activity.getString(R.string.l_notification_logbookEnableUploadMediaMessage)),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
    }

    /** Play Billing is served but finds no store here: the restore ends, says so, and nothing is bought. */
    @Test
    fun restorePurchasesFromAboutEndsWithTheStoresAnswerOnScreen() {
        val activity = openMore().get()
        activity.click(R.id.about_button)
        activity.click(R.id.subscriptionsButton)
        val said = activity.getString(R.string.inapp_message_purchaseRestore_error)
        // texts walks the view tree and collects the text of every TextView under it.
        fun View.texts(): List<String> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
            else listOfNotNull((this as? TextView)?.text?.toString())
        // The error message appears in the toasts layout only after billing answers, so the test
        // waits for it.
        settle { said in activity.findViewById<View>(R.id.toasts_layout).texts() }
        assertTrue(said in activity.findViewById<View>(R.id.toasts_layout).texts())
        // After the failure the button is enabled again, so the restore can be tried once more.
        assertTrue(activity.findViewById<View>(R.id.subscriptionsButton).isEnabled)
        assertEquals(0L, account.subscriptionState)
    }

    @Test
    fun thePartnerPageOpensWhereTheBuildAndTheProfileEnableItWithTheTokenCookie() {
        // AppConfig is global to the sandbox, so both flags are set back in finally even if an
        // assertion fails.
        AppConfig.isIndihome = true
        AppConfig.extraAccountEnabled = true
        try {
            val page = server.url() + "/partner"
            // The server's key-value config turns the partner account on, sends it to the local
            // /partner URL and asks for cookie authentication.
            server.state.keyValues["android_indihome_account"] =
                """{"isEnabled": true, "url": "$page", "blacklist": [], "authByCookie": true}"""
            // The profile is refreshed before the screen opens, so the More tab can show the
            // partner button.
            ConnectionManager.getUserProfile().refresh()
            val activity = openMore().get()
            activity.click(R.id.extra_info_button)
            assertEquals(activity.getString(R.string.a_indihomeAccount_section), activity.text(R.id.toolbar_title))
            assertEquals(page, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            // authByCookie has the page's cookie carry the current auth token as token=<token>.
            assertEquals("token=" + PreferencesStore.getAuthToken(), CookieManager.getInstance().getCookie(page))
        } finally {
            AppConfig.isIndihome = false
            AppConfig.extraAccountEnabled = false
        }
    }
}
