/*
 * Robolectric tests that walk the app's start-up paths against a local BackendServer. They cover
 * sign-in into the plans screen and first-run setup, a refused account, first-run setup with
 * permissions granted, setting and entering a PIN, the PIN prompt shown on return, and a
 * certificate-pinning failure. Each test gets a server started in setUp, whose URL is put in the
 * BackendConfig.SETTING system property before any screen is built, and both are undone in
 * tearDown. Screens hand work to background threads, so the tests poll with settle, which keeps
 * running the main looper until a condition holds or ten seconds pass. State such as
 * PreferencesStore and ContactManager is read straight from the app's singletons.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.evsatro.subscriptions.SubscriptionsActivity
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.evsatro.evsatro.ui.InsecureConnectionActivity
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.more.security.PinScreenState
import com.evsatro.evsatro.ui.more.security.PinVM
import com.evsatro.evsatro.ui.more.security.PinActivity
import com.evsatro.evsatro.ui.more.security.PinMode
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.preloader.PreloaderActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
// Its own sandbox (a package of its own to instrument), so the singletons App sets up don't leak
// into the library tests that share Robolectric's class loader.
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.start"])
class StartTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and
     * account state.
     */
    private val server = BackendServer()

    @Before
    fun setUp() {
        server.start()
        // The screens read the backend address from this property, as the first test's check of
        // ContactManager.baseUrl against server.url() shows.
        System.setProperty(BackendConfig.SETTING, server.url())
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Cleared so that a later test in the same JVM does not keep the address of a server that
        // has shut down.
        System.clearProperty(BackendConfig.SETTING)
    }

    /** The next screen the activity opens for a result with this request code, waiting for it. */
    private fun awaitForResult(activity: Activity, requestCode: Int): Intent {
        // Each poll takes the next started-for-result screen off the shadow's queue, so screens
        // started with any other request code are dropped while waiting.
        var found: Intent? = null
        settle {
            val next = shadowOf(activity).nextStartedActivityForResult
            if (next?.requestCode == requestCode) found = next.intent
            found != null
        }
        // settle gives up silently after its ten seconds, so this assertion is what fails a test
        // when the screen never starts.
        assertNotNull(found)
        return found!!
    }

    /** Waits for work the screen handed to background threads to come back to the main thread. */
    private fun settle(until: () -> Boolean) {
        // Checks the condition before each sleep, so it returns at once if the condition already
        // holds. At 20 ms a step the loop makes about 500 polls before it gives up.
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Runs the tasks that background threads posted to the main thread, which is how their
            // results reach the screen while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun signInWithoutSubscriptionOffersPlansThenFirstRunSetup() {
        // Registers the account on the server, so signing in with this name succeeds and returns a
        // session.
        server.state.account("ann@example.test")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No token is stored yet, so MainActivity sends the user to LoginActivity. That intent is
        // reused to build the login screen.
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        val signIn = awaitForResult(activity, 101)
        // Answers the request-code-101 screen as a successful account pick for the registered
        // name.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "ann@example.test"))
        val plans = awaitForResult(activity, 100)
        assertEquals(SubscriptionsActivity::class.java.name, plans.component!!.className)
        // The token is already stored while the plans screen is open, before it is dismissed.
        assertNotNull(com.evsatro.evsatro.work.PreferencesStore.getAuthToken())

        // Cancelling the plans screen without buying still moves on to first-run setup.
        shadowOf(activity).receiveResult(plans, Activity.RESULT_CANCELED, null)
        assertEquals(PreloaderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(PreloaderActivity::class.java).setup()
        // Building PreloaderActivity starts contact sync, which points ContactManager at the same
        // server.
        assertEquals(server.url(), ContactManager.baseUrl) // contact sync started (ContactSyncStarter)
    }

    @Test
    fun aRefusedPhoneGetsTheDeniedDialog() {
        // Puts the name on the server's refused list, so its sign-in is turned down.
        server.state.refused.add("bob@example.test")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(activity).receiveResult(awaitForResult(activity, 101), Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "bob@example.test"))
        val denied = activity.getString(R.string.l_login_phoneDenied)
        // The dialog may not exist yet, so every step is null-safe until the denial text appears.
        settle { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text)?.text == denied }
        assertEquals(denied, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text).text)
        // The login screen stays open behind the dialog instead of finishing.
        assertFalse(activity.isFinishing)
        // no session is kept, so the next start asks for sign-in again
        settle { PreferencesStore.getAuthToken() == null }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * Grants both permissions before the preloader is built, so setup can switch backups on
     * without asking.
     */
    @Test
    fun firstRunSetupWithPermissionsGrantedTurnsBackupsOnAndOpensTheTabs() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val setup = Robolectric.buildActivity(PreloaderActivity::class.java).setup().get()
        assertEquals(NavActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(PreferencesStore.isPreloaderPassed())
        assertTrue(PreferencesStore.isAutoUpload)
        assertEquals(BackupFrequency.DAILY, ContactManager.plannedBackupProcessor.backupFrequency)
    }

    @Test
    fun aPinIsSetByTypingItTwiceAndOnlyTheRightOneUnlocks() {
        // In CREATE mode the code is typed twice: eight digits here make 1234 and its
        // confirmation, and only four digits are stored.
        val create = PinVM().apply { pinMode = PinMode.CREATE }
        "12341234".forEach(create::enterDigit)
        assertEquals(PinScreenState.CODE_CONFIRMED, create.screenState.value)
        assertEquals("1234", PreferencesStore.securityPinCode)

        val enter = PinVM().apply { pinMode = PinMode.ENTER }
        "1111".forEach(enter::enterDigit)
        assertEquals(PinScreenState.INVALID_CODE, enter.screenState.value)
        // Clears the wrong entry before the second try, so the next four digits are judged on
        // their own.
        enter.clearAndRestore()
        "1234".forEach(enter::enterDigit)
        assertEquals(PinScreenState.CODE_CONFIRMED, enter.screenState.value)
    }

    @Test
    fun comingBackFromTheBackgroundAsksForThePinWithBiometricWhereAvailable() {
        // The PIN must be stored and switched on before the screen is built, so that resuming it
        // asks for the PIN.
        PreferencesStore.securityPinCode = "1234"
        PreferencesStore.isSecurityUsePin = true
        PreferencesStore.isSecurityUseBiometric = true
        val app = RuntimeEnvironment.getApplication()
        // Makes the device report that biometrics can authenticate, which is what shows the
        // biometric button.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        val screen = Robolectric.buildActivity(SubscriptionsActivity::class.java).setup().get()
        val ask = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PinActivity::class.java.name, ask.intent.component!!.className)

        val pin = Robolectric.buildActivity(PinActivity::class.java, ask.intent).setup().get()
        assertTrue(pin.findViewById<android.view.View>(ViewIds.Id.pinBiometric).isShown)
        val digits = mapOf('1' to ViewIds.Id.pinDigit1, '2' to ViewIds.Id.pinDigit2, '3' to ViewIds.Id.pinDigit3, '4' to ViewIds.Id.pinDigit4)
        // Clicks one digit button per character and then runs the main looper, so each click has
        // been handled before any assertion.
        val type = { code: String -> code.forEach { pin.findViewById<android.view.View>(digits[it]!!).performClick() }; shadowOf(Looper.getMainLooper()).idle() }
        type("1111")
        assertFalse(pin.isFinishing)
        // Moves the main looper's clock three seconds ahead, so that tasks delayed after the wrong
        // code run before the right one is typed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        type("1234")
        assertTrue(pin.isFinishing)
        // A correct PIN closes the prompt with RESULT_OK for the screen that asked.
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)
    }

    @Test
    fun aPinningFailureBlocksTheAppWithTheInsecureConnectionScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Reports a pinning failure through the app-wide handler while the login screen is the one
        // open.
        App.getInstance().onOperationFailed(SSLPinningException(), "test", null, true)
        shadowOf(Looper.getMainLooper()).idle()
        var next: Intent? = null
        settle {
            // Consumes started screens one at a time until the insecure-connection screen turns
            // up.
            next = shadowOf(login).nextStartedActivity
            next?.component?.className == InsecureConnectionActivity::class.java.name
        }
        assertEquals(InsecureConnectionActivity::class.java.name, next?.component?.className)
    }
}
