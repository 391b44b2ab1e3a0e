/*
 * Drives the Contacts tab and ContactsVM through Robolectric against one BackendServer that the
 * whole class shares. Each test first signs a fresh session into PreferencesStore, registers
 * TestContactsProvider as the device's contacts provider holding one contact, Ann, grants contact
 * permissions and calls ContactSyncStarter.startSync. Only then does it mark the network as
 * validated. The helpers work on that provider directly: addContact and delete write rows, names
 * reads them back, and backUp runs one backup to completion. deletedOnServer chains two backups
 * around a deletion, so the server's book lists contacts the device no longer has. Tests then open
 * the tab, click through its screens and settle until the views or processor states show the
 * result.
 */
package com.evsatro.evsatro.ui

import android.Manifest
import android.content.ContentValues
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.BackendConfig
import com.backendstub.BackendServer
import com.evsatro.cloudikecontacts.TestContactsProvider
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor.RecoverState
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor.RecoverStep
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.contacts.utils.ContactSyncStarter
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The Contacts tab's jobs as the program joins them: ContactSyncStarter.startSync (after sign-in)
 * prepares the library, then the tab's screens and ContactsVM act on the device contacts
 * (TestContactsProvider) against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own with one stand-in for the class: the contacts library, a process-wide
// object, keeps the first server URL and session it was prepared with.
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.contactstab"])
class ContactsTabTest {
    /**
     * The server lives in the companion, so it starts once when the class loads and stops once in
     * stop after every test. Each test opens a new session on the same server state, so backups
     * and deleted contacts made by earlier tests stay there.
     */
    companion object {
        val server = BackendServer().apply { start() }

        @JvmStatic @AfterClass
        fun stop() = server.shutdown()
    }

    private lateinit var provider: TestContactsProvider

    @Before
    fun setUp() {
        // The URL is set before startSync further down, so the contacts library is prepared
        // against this server; tearDown clears it again.
        System.setProperty(BackendConfig.SETTING, server.url())
        val account = server.state.account("contacts@example.test")
        PreferencesStore.setAuthToken(server.state.openSession(account))
        PreferencesStore.setProfileUserId(account.id)
        val app = RuntimeEnvironment.getApplication()
        // Gives the device a fixed Android ID, so any code that reads ANDROID_ID sees the same
        // value in every test.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "device-1")
        // Both contact permissions are granted before startSync, so the library can read and write
        // the provider from its first use.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Registers the provider under the ContactsContract authority, so resolver queries on
        // contacts URIs reach it; the instance is kept so the helpers can insert, delete and query
        // it directly.
        provider = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Every test starts with Ann on the device; the restore test relies on her being the only
        // name brought back.
        addContact("Ann")
        // A capabilities object with INTERNET and VALIDATED, applied below to each active network
        // the code may check.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ContactSyncStarter.startSync()
        // This runs after startSync and reads ContactManager.context there. setOf drops the
        // library's context when it is the same object as the app, so each distinct
        // ConnectivityManager gets the capabilities once.
        for (cm in setOf(app, ContactManager.context).map { it.getSystemService(ConnectivityManager::class.java) }) {
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }

    @After
    fun tearDown() {
        System.clearProperty(BackendConfig.SETTING)
    }

    private fun addContact(name: String): Long {
        val raw = ContentValues().apply { put("account_type", "com.google"); put("account_name", "me") }
        // insert returns the new row's Uri, whose last path segment is the raw contact id, for
        // example ".../raw_contacts/5" gives 5; the !! throws if the provider returns null.
        val id = provider.insert(ContactsContract.RawContacts.CONTENT_URI, raw).lastPathSegment!!.toLong()
        provider.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            // The name row points back to the raw contact through raw_contact_id and carries the
            // structured-name mimetype, with the name in data1.
            put("raw_contact_id", id); put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE); put("data1", name); put("data2", 1)
        })
        return id
    }

    private fun delete(id: Long?) {
        // A null id gives a null selection, which deletes every row; the restore test uses that to
        // empty the device. Data rows go first, then the raw contacts they point to.
        provider.delete(ContactsContract.Data.CONTENT_URI, id?.let { "raw_contact_id = $it" }, null)
        provider.delete(ContactsContract.RawContacts.CONTENT_URI, id?.let { "_id = $it" }, null)
    }

    /**
     * Reads data1 of every data row until moveToNext fails, so rows of other mimetypes are listed
     * as well; use closes the cursor, and !! fails the test if the query returns null.
     */
    private fun names() = provider.query(ContactsContract.Data.CONTENT_URI, arrayOf("data1"), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /**
     * The start date is read before backupNow, so the settle below can tell when this backup's
     * date has been written.
     */
    private fun backUp() = with(ContactManager.backupProcessor) {
        val started = ContactManager.prefs.lastBackupStartDate
        backupNow()
        // Waits for the first Completed or Failed state and asserts Completed, so a failed backup
        // fails the test; timeout makes blockingFirst throw after 60 seconds instead of hanging.
        val end = observeState().filter { it is BackupProcessor.BackupState.Completed || it is BackupProcessor.BackupState.Failed }
        assertEquals(BackupProcessor.BackupState.Completed, end.timeout(60, TimeUnit.SECONDS).blockingFirst())
        // its files are archived after it reports completion; the tab's view model takes the state
        settle { ContactManager.prefs.lastBackupStartDate != started }
        // The state is reset only after the start date has changed, so the caller goes on from a
        // reset processor.
        resetState()
    }

    /** The stand-in's book holds contacts that are no longer on the device. */
    private fun deletedOnServer(vararg names: String) {
        // The first backup holds the new contacts, and the second is made after they are deleted
        // from the device.
        val ids = names.map { addContact(it) }
        backUp()
        ids.forEach { delete(it) }
        backUp()
    }

    @Test
    fun backUpNowShowsTheLastBackupDate() {
        // Drives the view model without any screen.
        val vm = ContactsVM()
        vm.doBackup()
        // Polls for up to 90 seconds. Each round sleeps 50 ms of real time for the backup's own
        // threads, then moves the main looper on 500 ms so posted LiveData values arrive. The
        // assertion after the loop turns a timeout into a failure.
        val end = System.currentTimeMillis() + 90_000
        while (vm.backupStateData.value !is BackupProcessor.BackupState.Completed && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertTrue(vm.backupStateData.value is BackupProcessor.BackupState.Completed)
        assertTrue(vm.lastBackupDateData.value!! > 0)
    }

    @Test
    fun frequencyChosenInItsSheetIsStoredAndTheNextBackupScheduled() {
        val activity = openTab(2)
        activity.findViewById<View>(R.id.frequency_item).performClick()
        var rows: RecyclerView? = null
        // The sheet is found by its tag once shown; settle waits until its list has one row per
        // BackupFrequency value, and rows keeps the list for the click below.
        settle {
            rows = (activity.supportFragmentManager.findFragmentByTag("FreqSelectorSheet") as? DialogFragment)?.view?.findViewById(R.id.freqList)
            rows?.childCount == BackupFrequency.values().size
        }
        // The row is picked by enum ordinal, which holds only while the list shows the frequencies
        // in declaration order.
        rows!!.getChildAt(BackupFrequency.WEEKLY.ordinal).performClick()
        assertEquals(BackupFrequency.WEEKLY, ContactManager.plannedBackupProcessor.backupFrequency)
        assertEquals(activity.getString(R.string.a_common_weekly), activity.findViewById<TextView>(R.id.frequency_text).text.toString())
        // no backup yet: the first runs now, and its end schedules the next
        val work = { WorkManager.getInstance(activity).getWorkInfosForUniqueWork("com.evsatro.cloudikecontacts.PlannedBackupWork").get() }
        // Waits for an enqueued run, then asserts that the unique work holds exactly one entry and
        // that it is ENQUEUED.
        settle { work().any { it.state == WorkInfo.State.ENQUEUED } }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work().map { it.state })
    }

    @Test
    fun aBackupChosenFromTheListIsRestoredToTheDevice() {
        // Ann is backed up, then delete(null) empties the device, so only the restore can bring
        // her back.
        backUp()
        delete(null)
        val activity = openTab(2)
        activity.findViewById<View>(R.id.restore_item).performClick()
        settle { activity.findViewById<RecyclerView>(R.id.backupsList)?.childCount == 1 }
        // findViewById returns the first itemContainer in the hierarchy, which is the single
        // backup row that settle waited for.
        activity.findViewById<View>(R.id.itemContainer).performClick()
        activity.findViewById<View>(R.id.actionButton).performClick()
        val done = activity.getString(R.string.l_contacts_restoreCompleted_title)
        settle { activity.findViewById<TextView>(R.id.titleText)?.text == done }
        assertEquals(done, activity.findViewById<TextView>(R.id.titleText).text)
        // Exactly ["Ann"] means the restore wrote one name row and no duplicates.
        assertEquals(listOf("Ann"), names())
    }

    /** Opens the deleted contacts' list, selects them all and starts recovering them. */
    private fun recoverAll(): NavActivity {
        // The tab opens on its home screen, and recover_item leads to the list of deleted
        // contacts; settle waits for at least one row before the toolbar checkbox selects them
        // all.
        val activity = openTab(2)
        activity.findViewById<View>(R.id.recover_item).performClick()
        settle { (activity.findViewById<RecyclerView>(R.id.contactsList)?.childCount ?: 0) > 0 }
        activity.findViewById<View>(R.id.toolbar_checkbox).performClick()
        activity.findViewById<View>(R.id.actionButton).performClick()
        return activity
    }

    @Test
    fun deletedContactsChosenInTheListAreRecovered() {
        deletedOnServer("Dee", "Fay")
        val activity = openTab(2)
        activity.findViewById<View>(R.id.recover_item).performClick()
        val rows = { activity.findViewById<RecyclerView>(R.id.contactsList)?.childCount ?: 0 }
        settle { rows() == 2 }
        // Only the first row is chosen; the asserts below expect it to be Dee.
        activity.findViewById<RecyclerView>(R.id.contactsList).getChildAt(0).performClick()
        activity.findViewById<View>(R.id.actionButton).performClick()
        val done = activity.getString(R.string.l_contacts_restoreCompleted_title)
        settle { activity.findViewById<TextView>(R.id.titleText)?.text == done }
        assertEquals(done, activity.findViewById<TextView>(R.id.titleText).text)
        assertTrue("Dee" in names())
        // back in the list, which holds Fay alone, the recovered contact is no longer chosen
        activity.findViewById<View>(R.id.backButton).performClick()
        settle { rows() == 1 }
        // The argument 0 is the selection count the button text is expected to show once the
        // recovered contact has left the list.
        assertEquals(activity.getString(R.string.a_contacts_restoreSelectedDeletedContacts, 0), activity.findViewById<TextView>(R.id.actionButton).text.toString())
    }

    @Test
    fun aRecoveryIsCancelledFromItsScreen() {
        deletedOnServer("Eve")
        val activity = recoverAll()
        // Blocks for up to 60 seconds until recovery reaches its PROCESSING step, so the close
        // button is pressed while recovery is under way.
        ContactManager.recoverProcessor.observeState().filter { it is RecoverState.Processing && it.recoverStep == RecoverStep.PROCESSING }
            .timeout(60, TimeUnit.SECONDS).blockingFirst()
        settle { activity.findViewById<View>(R.id.closeButton) != null }
        activity.findViewById<View>(R.id.closeButton).performClick()
        settle { activity.findViewById<View>(R.id.contactsList) != null }
        // Closing returns the processor to None, and the deleted-contacts list is shown again.
        assertEquals(RecoverState.None, ContactManager.recoverProcessor.observeState().blockingFirst())
        assertNotNull(activity.findViewById(R.id.contactsList))
    }

    /** Runs last of the class (by its name's hash): the contact stays deleted on the shared stand-in. */
    @Test
    fun aNamelessDeletedContactIsListedWithAnEmptyTitle() {
        val raw = ContentValues().apply { put("account_type", "com.google"); put("account_name", "me") }
        val id = provider.insert(ContactsContract.RawContacts.CONTENT_URI, raw).lastPathSegment!!.toLong()
        provider.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            // The contact gets only an organization row and no structured-name row, so it has no
            // name.
            put("raw_contact_id", id); put("mimetype", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE); put("data1", "Acme")
        })
        backUp()
        delete(id)
        backUp()
        val activity = openTab(2)
        activity.findViewById<View>(R.id.recover_item).performClick()
        val titles = {
            activity.findViewById<RecyclerView>(R.id.contactsList)?.let { list ->
                (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.contactTitle).text.toString() }
            }.orEmpty()
        }
        settle { "" in titles() }
        // The titles list is the failure message. The check needs a title that is an empty string
        // and none that shows the text "null".
        assertTrue(titles().toString(), "" in titles() && "null" !in titles())
    }
}
