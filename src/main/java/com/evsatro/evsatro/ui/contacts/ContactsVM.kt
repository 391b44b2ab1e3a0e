/*
 * ViewModel for the contacts backup screen: it exposes backup frequency, last backup date, deleted
 * contacts, backup books and the backup, recover and restore progress states as LiveData. At
 * construction it loads the backup books and subscribes to the three ContactManager processor
 * state streams. It keeps these subscriptions until onCleared. The load methods run Rx requests
 * delivered on the main thread. Each keeps its own Disposable so that a second call is ignored
 * while a request is in flight. A Completed state from any processor schedules a delayed reload of
 * all three data sets.
 */
package com.evsatro.evsatro.ui.contacts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.ui.contacts.utils.frequencyLabel
import com.evsatro.evsatro.ui.utils.ConsumableValue
import com.evsatro.evsatro.ui.utils.EventLiveData
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor
import com.evsatro.logging.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ContactsVM : ViewModel() {
    private var backupsDisposable: Disposable? = null
    private var lastBackupDisposable: Disposable? = null
    private var deletedContactsDisposable: Disposable? = null

    /**
     * The last list passed to recoverDeletedContacts, so a later call with no argument retries it;
     * it is cleared when recovery completes or is cancelled.
     */
    private var pendingContacts: List<ContactItem>? = null
    /**
     * The same role as pendingContacts, for restoreBooks.
     */
    private var pendingBooks: List<BookItem>? = null

    /**
     * Starts with the label of the frequency currently set on the planned backup processor.
     */
    private val frequency =
        MutableLiveData(ContactManager.plannedBackupProcessor.backupFrequency.frequencyLabel())
    /**
     * Seeded from the persisted value so the screen has a date before any network call;
     * loadLastBackupInfo treats a negative stored value as no known date.
     */
    private val lastBackupDate =
        MutableLiveData(PreferencesStore.lastBackup)
    private val lastBackupError = EventLiveData<ErrorState>()

    private val deletedContacts = MutableLiveData<List<ContactItem>>()
    private val deletedContactsCount = MutableLiveData(PreferencesStore.deletedContactsSize)
    private val deletedContactsError = EventLiveData<ErrorState>()

    private val backups = MutableLiveData<List<BookItem>>()
    private val backupsError = EventLiveData<ErrorState>()

    private val backupState = MutableLiveData<BackupProcessor.BackupState>()
    private val recoverState = MutableLiveData<RecoverProcessor.RecoverState>()
    private val restoreState = MutableLiveData<RestoreProcessor.RestoreState>()

    /**
     * Wraps a failure for the error event streams below.
     */
    class ErrorState(throwable: Throwable) : ConsumableValue<Throwable>(throwable)

    val frequencyData: LiveData<String> = frequency
    val lastBackupDateData: LiveData<Long> = lastBackupDate
    val lastBackupErrorData: LiveData<ErrorState> = lastBackupError
    val deletedContactsData: LiveData<List<ContactItem>> = deletedContacts
    val deletedContactsCountData: LiveData<Int> = deletedContactsCount
    val deletedContactsErrorData: LiveData<ErrorState> = deletedContactsError
    val backupsData: LiveData<List<BookItem>> = backups
    val backupsErrorData: LiveData<ErrorState> = backupsError
    val backupStateData: LiveData<BackupProcessor.BackupState> = backupState
    val recoverStateData: LiveData<RecoverProcessor.RecoverState> = recoverState
    val restoreStateData: LiveData<RestoreProcessor.RestoreState> = restoreState

    /**
     * Puts the restore state back to None, so observers stop reacting to a result they have
     * already handled.
     */
    fun resetRestore() {
        restoreState.value = RestoreProcessor.RestoreState.None
    }

    fun resetRecover() {
        recoverState.value = RecoverProcessor.RecoverState.None
    }

    private var backupStateSubscription: Disposable? = null
    private var recoverStateSubscription: Disposable? = null
    private var restoreStateSubscription: Disposable? = null

    /**
     * Books are requested at once, before the three state subscriptions are attached.
     */
    init {
        loadBackups()
        // Backup status rx
        backupStateSubscription = ContactManager.backupProcessor.observeState().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            App.getInstance().onOperationFailed(it, "getBackupStateObservable", handle = true)
        }, onNext = {
            logDebug("backup state: $it")
            if (it is BackupProcessor.BackupState.Completed) {
                // On Completed the processor state is reset, and observers get the Completed value
                // only after the delayed refresh has started the reloads; every other state is
                // published at once.
                ContactManager.backupProcessor.resetState()
                refreshWithDelay { backupState.value = it }
            } else {
                backupState.value = it
            }
        })
        // Recover status rx
        recoverStateSubscription = ContactManager.recoverProcessor.observeState().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            App.getInstance().onOperationFailed(it, "getRecoverStateObservable", handle = true)
        }, onNext = {
            logDebug("recover state: $it")
            recoverState.value = it
            if (it is RecoverProcessor.RecoverState.Completed) {
                // Clears the pending list so a later argument-less recover call does not repeat a
                // finished recovery.
                pendingContacts = null
                refreshWithDelay()
            }
        })
        // Restore status rx
        restoreStateSubscription = ContactManager.restoreProcessor.state.observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            App.getInstance().onOperationFailed(it, "getRestoreStateObservable", handle = true)
        }, onNext = {
            logDebug("restore state: $it")
            restoreState.value = it
            if (it is RestoreProcessor.RestoreState.Completed) {
                // Same reasoning as pendingContacts for a finished restore.
                pendingBooks = null
                refreshWithDelay()
            }
        })
    }

    private fun logDebug(message: String) {
        Logger.getDefaultLogger().debug(javaClass.simpleName, message)
    }

    private fun logError(message: String, throwable: Throwable) {
        Logger.getDefaultLogger().error(javaClass.simpleName, message, throwable)
    }

    /**
     * Waits 5000 ms in viewModelScope, so it is cancelled if the ViewModel is cleared during the
     * wait. It then starts the three loads, each of which may skip itself, and runs onDone. The
     * loads are started but not awaited, so onDone runs before their results arrive.
     */
    fun refreshWithDelay(onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            delay(5000)
            if (isActive) {
                loadLastBackupInfo()
                loadDeletedContacts()
                loadBackups()
                onDone?.invoke()
            }
        }
    }

    fun loadLastBackupInfo() {
        // Does nothing until ContactManager is prepared; the same guard appears in the other two
        // load methods.
        if (!ContactManager.isPrepared) return
        // Skips the call while an earlier request is still live; both callbacks null the field so
        // the next call can proceed.
        if (lastBackupDisposable?.isDisposed?.not() == true) return

        logDebug("loadLastBackupInfo()")

        lastBackupDisposable = ContactManager.backupProcessor.refreshLastBackupDate().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = { th ->
            lastBackupDisposable = null
            if (th is HttpException && th.code() == 404) {
                // A 404 is read as no backup book: the date becomes 0 both on screen and in
                // storage, and no error event is sent.
                lastBackupDate.value = 0L
                PreferencesStore.lastBackup = 0L
                logDebug("fetchLastBackup> 404 - book not found")
            } else {
                logError("Error fetchLastBackup>", th)
                // Other failures raise an event only when no date was ever stored (negative
                // value); otherwise the cached date stays on screen.
                if (PreferencesStore.lastBackup < 0L) {
                    lastBackupError.setValue(ErrorState(th))
                }
            }
            App.getInstance().onOperationFailed(th, "refreshLastBackupDate", handle = true)
        }, onSuccess = {
            lastBackupDisposable = null
            lastBackupDate.value = it
            PreferencesStore.lastBackup = it
            logDebug("fetchLastBackup> $it")
        })
    }

    /**
     * Same guard pattern as loadLastBackupInfo. On success it updates the list, the count and the
     * persisted count together, so the count matches the list size, e.g. 3 items give count 3.
     */
    fun loadDeletedContacts() {
        if (!ContactManager.isPrepared) return
        if (deletedContactsDisposable?.isDisposed?.not() == true) return

        logDebug("loadDeletedContacts()")

        deletedContactsDisposable =
            ContactManager.recoverProcessor.fetchDeletedContacts().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
                deletedContactsDisposable = null
                if (it is HttpException && it.code() == 404) {
                    // A 404 means no deleted-contacts book, so it is shown as an empty list with
                    // count 0.
                    deletedContacts.value = emptyList()
                    deletedContactsCount.value = 0
                    PreferencesStore.deletedContactsSize = 0
                    logDebug("fetchDeletedContacts> 404 - book not found")
                } else {
                    logError("fetchDeletedContacts> error", it)
                    // Other errors leave the previous list and count in place and only raise the
                    // error event.
                    deletedContactsError.setValue(ErrorState(it))
                }
                App.getInstance().onOperationFailed(it, "getDeletedContacts", handle = true)
            }, onSuccess = {
                deletedContactsDisposable = null
                deletedContacts.value = it
                deletedContactsCount.value = it.size
                PreferencesStore.deletedContactsSize = it.size
                logDebug("fetchDeletedContacts> size ${it.size}")
            })
    }

    /**
     * Unlike the other loads, every failure, 404 included, raises the error event.
     */
    fun loadBackups() {
        if (!ContactManager.isPrepared) return
        if (backupsDisposable?.isDisposed?.not() == true) return

        logDebug("loadBackups()")

        backupsDisposable = ContactManager.restoreProcessor.fetchBooks().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            backupsDisposable = null
            App.getInstance().onOperationFailed(it, "getBooks", handle = true)
            backupsError.setValue(ErrorState(it))
        }, onSuccess = {
            backupsDisposable = null
            backups.value = it
            logDebug("fetchBackups> size ${it.size}")
        })
    }

    /**
     * Only starts the backup; its progress reaches backupState through the subscription made in
     * init.
     */
    fun doBackup() {
        logDebug("doBackup()")
        ContactManager.backupProcessor.backupNow()
    }

    fun setFrequency(newFreq: PlannedBackupProcessor.BackupFrequency) {
        logDebug("setFrequency($newFreq)")
        // The analytics event fires only on a real change, with the frequency name lowercased in
        // the default locale.
        if (newFreq != ContactManager.plannedBackupProcessor.backupFrequency) {
            ItemListAnalytics.logContacts(
                "s_cntcs_frequency",
                newFreq.toString().lowercase(Locale.getDefault())
            )
        }
        // Assigned even when unchanged.
        ContactManager.plannedBackupProcessor.backupFrequency = newFreq

        // The label is read back from the processor rather than built from newFreq.
        frequency.value = ContactManager.plannedBackupProcessor.backupFrequency.frequencyLabel()
    }

    /**
     * A non-null argument replaces the pending list; null retries the last list; with nothing
     * pending the call does nothing.
     */
    fun recoverDeletedContacts(contacts: List<ContactItem>? = null) {
        logDebug("recoverDeletedContacts()")
        contacts?.apply { pendingContacts = this }
        pendingContacts?.apply { ContactManager.recoverProcessor.recover(this) }
    }

    fun restoreBooks(books: List<BookItem>? = null) {
        logDebug("restoreBooks()")
        // Same argument handling as recoverDeletedContacts.
        books?.apply { pendingBooks = books }
        pendingBooks?.apply { ContactManager.restoreProcessor.restore(this) }
    }

    /**
     * Drops the pending list before cancelling, so a later argument-less call cannot resume it,
     * then reloads the data after the delay.
     */
    fun cancelRecover() {
        logDebug("cancelRecover()")
        pendingContacts = null
        ContactManager.recoverProcessor.cancel()
        refreshWithDelay()
    }

    /**
     * Mirrors cancelRecover for restore.
     */
    fun cancelRestore() {
        logDebug("cancelRestore()")
        pendingBooks = null
        ContactManager.restoreProcessor.cancelRestore()
        refreshWithDelay()
    }

    /**
     * Disposes all six Rx subscriptions; the coroutine from refreshWithDelay belongs to
     * viewModelScope.
     */
    override fun onCleared() {
        logDebug("onCleared()")
        super.onCleared()
        backupsDisposable?.dispose()
        backupStateSubscription?.dispose()
        recoverStateSubscription?.dispose()
        restoreStateSubscription?.dispose()
        lastBackupDisposable?.dispose()
        deletedContactsDisposable?.dispose()
    }
}
