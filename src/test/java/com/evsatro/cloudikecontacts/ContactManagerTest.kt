/*
 * Drives ContactManager's backup, restore, recovery, account blacklist and planned backup against
 * a BackendServer, with device contacts kept in TestContactsProvider. Library state outlives each
 * test, so the server sits in the companion and setUp initializes the library only on the first
 * run. Each test instead begins with wipeDevice. Tests add contacts with addContact, run backUp,
 * which waits for a finished backup and its archive, and read results either from the server book
 * (ownBook) or from the provider (deviceContacts). The Observable.await helper turns the library's
 * state streams into blocking waits with a 60-second limit.
 */
package com.evsatro.cloudikecontacts

import android.Manifest
import android.content.ContentValues
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.backendstub.BackendServer
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor.BackupState
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupWorker
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor.RecoverState
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor.RecoverStep
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreState
import com.evsatro.logging.Logger
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The library as the app joins it: ContactManager.initialize as App calls it, prepare as
 * ContactSyncStarter calls it, against the backend stand-in; device contacts live in
 * TestContactsProvider. ContactManager is a process-wide object, so it is set up once.
 */
@RunWith(RobolectricTestRunner::class)
class ContactManagerTest {
    companion object {
        /**
         * Lives in the companion so it outlives each test instance. It is started once, together
         * with the library setup guarded below.
         */
        lateinit var server: BackendServer
    }

    /**
     * Every setUp registers a new provider, and its onCreate opens its own in-memory database.
     */
    private lateinit var provider: TestContactsProvider

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        Logger.init(app, null)
        // Granted in every setUp. backupWithoutContactsPermissionFails denies READ_CONTACTS only
        // for its own run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        provider = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        // One-time setup: server, WorkManager on a single-thread executor, library init, and
        // prepare with device id device-1, the id ownBook later looks up.
        if (!ContactManager.isInitialized) {
            server = BackendServer().apply { start() }
            WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
            ContactManager.initialize(app, ContactManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", true, true)
            val account = server.state.account("contacts@test")
            ContactManager.prepare(server.url(), server.state.openSession(account), account.id.toString(), "test-agent", "device-1")
        }
        // Redone on every run: the active network, read through ContactManager.context, gets
        // internet and validated capabilities.
        val cm = ContactManager.context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Inserts a raw contact under accountType and account name "me", then three data rows (name,
     * phone, email), each with its value in data1 and type 1 in data2. It returns the raw contact
     * id parsed from the Uri that insert appends it to.
     */
    private fun addContact(name: String, phone: String, email: String, accountType: String = "com.google"): Long {
        val raw = ContentValues().apply { put("account_type", accountType); put("account_name", "me") }
        val id = provider.insert(ContactsContract.RawContacts.CONTENT_URI, raw).lastPathSegment!!.toLong()
        for ((mime, value) in listOf(StructuredName.CONTENT_ITEM_TYPE to name, Phone.CONTENT_ITEM_TYPE to phone, Email.CONTENT_ITEM_TYPE to email)) {
            provider.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("raw_contact_id", id); put("mimetype", mime); put("data1", value); put("data2", 1)
            })
        }
        return id
    }

    /**
     * Data rows go first, then the raw contact row. Both are removed outright, so the deleted
     * column is never set to 1.
     */
    private fun deleteContact(id: Long) {
        provider.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = ?", arrayOf("$id"))
        provider.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", arrayOf("$id"))
    }

    /** Each device contact as "name phone email". */
    private fun deviceContacts(): List<String> {
        val rows = mutableMapOf<String, MutableList<String>>()
        // Groups data1 values by raw_contact_id in _id order, so each contact reads name, phone,
        // email in insert order. The final sort makes the result independent of raw contact ids.
        provider.query(ContactsContract.Data.CONTENT_URI, arrayOf("raw_contact_id", "data1"), null, null, "_id")
            .use { while (it.moveToNext()) rows.getOrPut(it.getString(0)) { mutableListOf() }.add(it.getString(1)) }
        return rows.values.map { it.joinToString(" ") }.sorted()
    }

    /**
     * Drops items until done accepts one and returns it. It fails after 60 seconds without a
     * match.
     */
    private fun <T> Observable<T>.await(done: (T) -> Boolean): T = filter(done).timeout(60, TimeUnit.SECONDS).blockingFirst()

    /**
     * A backup reports Completed before it archives its working folder, which the next backup
     * writes into, so a completed one is awaited until its archive stored lastBackupStartDate.
     */
    private fun backUp(): BackupState {
        // Zero means the archive is not done yet. awaitArchived polls until this turns positive.
        ContactManager.prefs.lastBackupStartDate = 0
        ContactManager.backupProcessor.backupNow()
        // Either end state stops the wait. Only a Completed backup then waits for the archive, so
        // a Failed one returns at once.
        val state = ContactManager.backupProcessor.observeState().await { it is BackupState.Completed || it is BackupState.Failed }
        if (state == BackupState.Completed) awaitArchived()
        return state
    }

    /**
     * Checks the preference every 20 ms, bounded by await's 60-second limit.
     */
    private fun awaitArchived() = Observable.interval(20, TimeUnit.MILLISECONDS).await { ContactManager.prefs.lastBackupStartDate > 0 }

    /**
     * Picks the server book whose id is device-1. single() throws if none or more than one book
     * matches.
     */
    private fun ownBook(): BookItem = ContactManager.restoreProcessor.fetchBooks().blockingGet().single { it.id == "device-1" }

    /**
     * Collects every raw contact id and closes the cursor before deleting anything, so no rows
     * change while the cursor is open.
     */
    private fun wipeDevice() = provider.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf("_id"), null, null, null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }.forEach(::deleteContact)

    @Test
    fun backupNowSendsDeviceContactsAsBook() {
        wipeDevice()
        addContact("Ann Lee", "+100", "ann@x.test")
        addContact("Bob Roe", "+200", "bob@x.test")
        assertEquals(BackupState.Completed, backUp())
        // The device holds only the two contacts added after the wipe, so the book must hold 2
        // cards.
        assertEquals(2, ownBook().cardsTotal)
        // Asks the server for its last backup date. The value must be positive and equal to what
        // the library stored as lastBackupRemoteDate.
        val remote = ContactManager.backupProcessor.refreshLastBackupDate().blockingGet()
        assertTrue(remote > 0 && ContactManager.prefs.lastBackupLocalDate > 0)
        assertEquals(remote, ContactManager.prefs.lastBackupRemoteDate)
    }

    @Test
    fun backupWithoutContactsPermissionFails() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS)
        val state = backUp()
        // A failed backup carries its cause, which here must be the permission error.
        assertTrue(state is BackupState.Failed && state.throwable is PermissionsNotGrantedException)
    }

    @Test
    fun restoreBringsBookBackIntoEmptyDevice() {
        wipeDevice()
        addContact("Ann Lee", "+100", "ann@x.test")
        addContact("Cid Poe", "+300", "cid@x.test")
        assertEquals(BackupState.Completed, backUp())
        // The device is emptied after the backup, so restore must bring both contacts back from
        // the server book.
        wipeDevice()
        ContactManager.restoreProcessor.restore(listOf(ownBook()))
        val state = ContactManager.restoreProcessor.state.await { it is RestoreState.Completed || it is RestoreState.Failed }
        assertEquals(RestoreState.Completed, state)
        // deviceContacts sorts its strings, so this list is in name order, not in restore order.
        assertEquals(listOf("Ann Lee +100 ann@x.test", "Cid Poe +300 cid@x.test"), deviceContacts())
    }

    /** Runs after restoreBringsBookBackIntoEmptyDevice (by its name's hash), whose Completed it skips. */
    @Test
    fun restoredAddressesKeepOnlyTheirOwnFields() {
        wipeDevice()
        val id = addContact("Ann Lee", "+100", "ann@x.test")
        // Two postal rows: the first has street (data4) and city (data7), the second only a
        // street. If the city leaked from one address into the next, the second row would get one.
        for (fields in listOf(mapOf("data4" to "Main 1", "data7" to "Oslo"), mapOf("data4" to "Side 2"))) {
            provider.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("raw_contact_id", id); put("mimetype", StructuredPostal.CONTENT_ITEM_TYPE); put("data2", 1)
                fields.forEach { (column, value) -> put(column, value) }
            })
        }
        assertEquals(BackupState.Completed, backUp())
        wipeDevice()
        // Built before restore starts. skip(1) drops the first state seen on subscribing, which
        // the existing comment names as the earlier test's Completed.
        val end = ContactManager.restoreProcessor.state.skip(1).filter { it is RestoreState.Completed || it is RestoreState.Failed }
            .firstOrError().toFuture()
        ContactManager.restoreProcessor.restore(listOf(ownBook()))
        assertEquals(RestoreState.Completed, end.get(60, TimeUnit.SECONDS))
        val addresses = provider.query(ContactsContract.Data.CONTENT_URI, arrayOf("data4", "data7"), "mimetype = ?", arrayOf(StructuredPostal.CONTENT_ITEM_TYPE), "data4")!!
            .use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)}" else null }.toList() }
        // Sorted by data4, Main 1 comes before Side 2. The text "null" shows that Side 2's data7
        // stayed empty, since getString returns null and the template prints it.
        assertEquals(listOf("Main 1 Oslo", "Side 2 null"), addresses)
    }

    @Test
    fun deletedContactsAreListedAndRecovered() {
        wipeDevice()
        addContact("Ann Lee", "+100", "ann@x.test")
        val gone = addContact("Dee Fox", "+400", "dee@x.test")
        assertEquals(BackupState.Completed, backUp())
        deleteContact(gone)
        // The first backup holds Dee Fox and the second follows the deletion, which lets the
        // server list Dee Fox as deleted.
        assertEquals(BackupState.Completed, backUp())
        val deleted = ContactManager.recoverProcessor.fetchDeletedContacts().blockingGet().filter { it.fullName == "Dee Fox" }
        assertEquals(1, deleted.size)
        ContactManager.recoverProcessor.recover(deleted)
        // Recovery is cancelled once it reaches its PROCESSING step, and the state must then fall
        // back to None.
        ContactManager.recoverProcessor.observeState().await { it is RecoverState.Processing && it.recoverStep == RecoverStep.PROCESSING }
        ContactManager.recoverProcessor.cancel()
        assertEquals(RecoverState.None, ContactManager.recoverProcessor.observeState().blockingFirst())
        wipeDevice()
        // The device is reset to Ann Lee alone before the second recover, so the end state is
        // exactly the two contacts checked below.
        addContact("Ann Lee", "+100", "ann@x.test")
        ContactManager.recoverProcessor.recover(deleted)
        val state = ContactManager.recoverProcessor.observeState().await { it is RecoverState.Completed || it is RecoverState.Failed }
        assertEquals(RecoverState.Completed, state)
        assertEquals(listOf("Ann Lee +100 ann@x.test", "Dee Fox +400 dee@x.test"), deviceContacts())
        // Once recovered, Dee Fox no longer appears in the server's deleted list.
        assertTrue(ContactManager.recoverProcessor.fetchDeletedContacts().blockingGet().none { it.fullName == "Dee Fox" })
    }

    @Test
    fun blacklistedAccountsStayOutOfBackup() {
        wipeDevice()
        addContact("Ann Lee", "+100", "ann@x.test")
        addContact("Eve Chat", "+500", "eve@x.test", accountType = "com.whatsapp")
        val blackList = ContactManager.blackList
        // Reloading the accounts from the device first makes the second account type known before
        // it is disabled.
        blackList.reloadAccounts().blockingAwait()
        blackList.setAccountsEnabled(false, listOf("com.whatsapp")).blockingAwait()
        // Waits until the accounts stream shows that type disabled, so the backup below sees the
        // change.
        blackList.accounts.await { list -> list.any { it.type == "com.whatsapp" && !it.isEnabled } }
        assertEquals(BackupState.Completed, backUp())
        // Only the contact outside the disabled account is sent, which gives 1 card.
        assertEquals(1, ownBook().cardsTotal)
        // Re-enabled because the blacklist lives in the library, which outlives this test.
        blackList.setAccountsEnabled(true, listOf("com.whatsapp")).blockingAwait()
    }

    @Test
    fun plannedBackupSchedulesWorkerThatBacksUp() {
        wipeDevice()
        addContact("Ann Lee", "+100", "ann@x.test")
        // Result not checked. This backup gives the book one card before the worker runs.
        backUp()
        val planned = ContactManager.plannedBackupProcessor
        planned.backupFrequency = BackupFrequency.DAILY
        val work = WorkManager.getInstance(ContactManager.context)
            .getWorkInfosForUniqueWork("com.evsatro.cloudikecontacts.PlannedBackupWork").get()
        // Setting DAILY must leave exactly one ENQUEUED entry under this unique work name.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        addContact("Fay Orr", "+600", "fay@x.test")
        // Built by hand so that doWork runs on this thread instead of waiting for the schedule.
        // The two trailing updater callbacks fail the test if the worker calls them.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            Executors.newSingleThreadExecutor(), WorkManagerImpl.getInstance(ContactManager.context).workTaskExecutor,
            WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })
        // Reset so that awaitArchived waits for the worker's backup, not the earlier one.
        ContactManager.prefs.lastBackupStartDate = 0
        assertEquals(ListenableWorker.Result.success(), PlannedBackupWorker(ContactManager.context, params).doWork())
        awaitArchived()
        // Fay Orr was added after the first backup, so 2 cards show that the worker sent a new
        // backup.
        assertEquals(2, ownBook().cardsTotal)
        // Set back to NONE because the schedule is library state that later tests would see.
        planned.backupFrequency = BackupFrequency.NONE
    }
}
