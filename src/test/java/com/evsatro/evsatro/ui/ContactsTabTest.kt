package com.evsatro.evsatro.ui

import android.Manifest
import android.content.ContentValues
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.ContactsContract
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.cloudikecontacts.TestContactsProvider
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.contacts.utils.ContactSyncStarter
import com.evsatro.evsatro.work.PreferencesStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * Back up now as the Contacts tab runs it: ContactSyncStarter.startSync (after sign-in) prepares
 * the library, ContactsVM.doBackup backs up the device contacts to the stand-in, and the tab's
 * state reaches Completed with the last backup date.
 */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: the contacts library keeps the first server URL it was prepared with, and
// each test's stand-in listens on a new port.
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.contactstab"])
class ContactsTabTest {
    private val server = BackendServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendConfig.SETTING, server.url())
        val account = server.state.account("contacts@example.test")
        PreferencesStore.setAuthToken(server.state.openSession(account))
        PreferencesStore.setProfileUserId(account.id)
        val app = RuntimeEnvironment.getApplication()
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "device-1")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val provider = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        val raw = ContentValues().apply { put("account_type", "com.google"); put("account_name", "me") }
        val id = provider.insert(ContactsContract.RawContacts.CONTENT_URI, raw).lastPathSegment!!.toLong()
        provider.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("raw_contact_id", id); put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE); put("data1", "Ann"); put("data2", 1)
        })
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(BackendConfig.SETTING)
    }

    @Test
    fun backUpNowShowsTheLastBackupDate() {
        ContactSyncStarter.startSync()
        val vm = ContactsVM()
        vm.doBackup()
        val end = System.currentTimeMillis() + 90_000
        while (vm.lastBackupDateData.value!! <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertTrue(vm.backupStateData.value is BackupProcessor.BackupState.Completed)
        assertTrue(vm.lastBackupDateData.value!! > 0)
    }
}
