/*
 * Contacts home screen: it wires the frequency, restore, recover and backup controls to
 * permission-checked actions and renders ContactsVM state. The view model is scoped to
 * rootFragment, so every contacts screen under that root shares it. onResume reloads the last
 * backup info and deleted contacts. A load error caused by UnknownHostException switches the
 * toolbar to offline when no backup time is known, then reloads once the network returns. Backup
 * state changes show toasts, toggle the backup button's progress and disable the other items while
 * a backup runs.
 */
package com.evsatro.evsatro.ui.contacts

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.tool.getLocale
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.ui.utils.checkInternetConnection
import com.evsatro.evsatro.ui.view.ProgressButtonSecondary
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor
import com.evsatro.evsatro.ui.Toasts
import com.vestel.cloud.R
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode

class ContactsHomeFragment : ContactsBaseFragment() {

    override val navVisible = true
    override val stubLayoutRes = R.layout.fragment_contacts_home
    private val contactsVM by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(rootFragment)[ContactsVM::class.java]
    }

    /**
     * Drives updateToolbarTitle; change it only through setOffline so the toolbar is rebuilt.
     */
    private var offline = false

    /**
     * Seeded from stored preferences and later replaced by lastBackupDateData; values of zero or
     * less mean no backup is shown, and only negative values allow offline mode.
     */
    private var lastBackupTime: Long = PreferencesStore.lastBackup

    /**
     * getString needs an attached context, so the first use must come after attach.
     */
    private val lastBackupDateFormat: SimpleDateFormat by lazy(LazyThreadSafetyMode.NONE) {
        SimpleDateFormat(getString(R.string.l_contacts_lastBackupFormat), getLocale())
    }

    private fun updateToolbarTitle() {
        if (offline) {
            setupToolbar(R.layout.toolbar_title_progress)?.apply {
                findViewById<TextView>(R.id.toolbar_title).text =
                    getString(R.string.l_contacts_statusOffline)
            }
        } else {
            setupToolbar(R.layout.toolbar_title)?.apply {
                findViewById<TextView>(R.id.toolbar_title).text =
                    getString(R.string.a_nav_contacts)
            }
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        updateToolbarTitle()
        requireView().findViewById<View>(ViewIds.free_space).also {
            // Runs once just before the first draw, when free_space already has its measured
            // height.
            OneShotPreDrawListener.add(it, FreeSpaceVisibilityTask(it, this))
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.frequency_item).apply {
            setOnClickListener {
                withContactsPermission {
                    showFrequencySelector()
                    ItemListAnalytics.logEvent("contacts_frequency_click", null)
                }
            }
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.restore_item).apply {
            setOnClickListener {
                withContactsPermission(
                    getString(R.string.a_notification_allowRestoreContacts)
                ) {
                    // Navigation happens only when checkInternetConnection returns true.
                    if (checkInternetConnection()) {
                        findNavController().navigate(R.id.fragment_backups_selector)
                    }
                }
            }
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.recover_item).apply {
            setOnClickListener {
                withContactsPermission(
                    getString(R.string.a_notification_allowRecoverContacts)
                ) {
                    if (checkInternetConnection()) {
                        findNavController().navigate(R.id.fragment_contacts_selector)
                    }
                }
            }
        }
        requireView().findViewById<ProgressButtonSecondary>(ViewIds.backup_button).apply {
            setOnClickListener {
                withContactsPermission(
                    getString(R.string.a_notification_allowBackupContacts)
                ) {
                    contactsVM.doBackup()
                }
            }
        }
        contactsVM.frequencyData.observe(viewLifecycleOwner) {
            requireView().findViewById<AppCompatTextView>(ViewIds.frequency_text).text = it
        }
        contactsVM.backupStateData.observe(viewLifecycleOwner) { updateBackupState(it) }
        contactsVM.deletedContactsCountData.observe(viewLifecycleOwner) {
            this@ContactsHomeFragment.view
                ?.findViewById<AppCompatTextView>(ViewIds.deleted_count_text)
                ?.text = it.toString()
        }
        contactsVM.lastBackupDateData.observe(viewLifecycleOwner) {
            lastBackupTime = it
            updateLastBackupText()
        }
        contactsVM.lastBackupErrorData.observe(viewLifecycleOwner) {
            // Only a missing connection is handled here: wait for the network and reload
            val error = it.getValueIfNotHandled()
            // The error counts if it or its direct cause is an UnknownHostException; any other
            // error is only marked handled.
            if (error is UnknownHostException ||
                error?.cause is UnknownHostException
            ) {
                // With a known backup time, the screen keeps its normal title even while the
                // network is down.
                if (lastBackupTime < 0) {
                    setOffline(true)
                }
                whenNetworkAvailable {
                    // The same reload as onResume, triggered the first time connectivity reports
                    // connected.
                    if (offline) setOffline(false)
                    contactsVM.loadLastBackupInfo()
                    contactsVM.loadDeletedContacts()
                }
            }
            // Marked handled in every case, including errors that were ignored.
            it.setHandled(true)
        }
    }

    override fun onResume() {
        super.onResume()
        contactsVM.loadLastBackupInfo()
        contactsVM.loadDeletedContacts()
    }

    private var backupRunning = false

    private fun updateBackupState(state: BackupProcessor.BackupState) {
        if (state is BackupProcessor.BackupState.None) return
        val isFailed = state is BackupProcessor.BackupState.Failed
        // Success needs the previous state to have been Processing; a Completed state without an
        // observed Processing shows no toast.
        val isSuccess = state is BackupProcessor.BackupState.Completed && backupRunning
        // Failures are reported only while a connection is present; offline failures stay silent.
        if (isFailed && checkInternetConnection()) {
            if ((state as BackupProcessor.BackupState.Failed).throwable is QuotaExceededException) {
                Toasts.showStorageCta(requireActivity())
            } else {
                Toasts.showError(
                    requireActivity(),
                    getString(R.string.l_notification_backupError),
                    getString(R.string.l_common_tryAgainNote)
                )
            }
        } else if (isSuccess) {
            Toasts.showSuccess(
                requireActivity(),
                getString(R.string.l_notification_contactsBackupCompleted)
            )
        }
        // Updated only after the toast checks, because isSuccess reads the previous value.
        backupRunning = state is BackupProcessor.BackupState.Processing
        requireView().findViewById<ProgressButtonSecondary>(ViewIds.backup_button).apply {
            // On success the progress reset waits 200 ms; the view is looked up again because it
            // may be gone by then.
            postDelayed({
                this@ContactsHomeFragment.view
                    ?.findViewById<ProgressButtonSecondary>(ViewIds.backup_button)
                    ?.inProgress = backupRunning
            }, if (isSuccess) 200L else 0L)
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.options_item).apply {
            isEnabled = !backupRunning
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.frequency_item).apply {
            isEnabled = !backupRunning
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.recover_item).apply {
            isEnabled = !backupRunning
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.restore_item).apply {
            isEnabled = !backupRunning
        }
    }

    private fun updateLastBackupText() {
        if (lastBackupTime > 0) {
            requireView().findViewById<AppCompatTextView>(ViewIds.last_backup_date_text).text =
                lastBackupDateFormat.format(lastBackupTime)
            // Days are whole UTC days since the epoch, not local calendar days: a backup at 23:00
            // UTC followed by now at 01:00 UTC the next day gives days = 1.
            val days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) -
                    TimeUnit.MILLISECONDS.toDays(lastBackupTime)
            requireView().findViewById<AppCompatTextView>(ViewIds.last_backup_description_text).text =
                if (days == 0L) {
                    getString(R.string.l_contacts_backupTodayMessage)
                } else {
                    getQuantityString(R.plurals.l_contacts_backupDaysAgoMessage, days.toInt())
                }
        } else {
            // Reached whenever lastBackupTime is zero or negative.
            requireView().findViewById<AppCompatTextView>(ViewIds.last_backup_date_text).setText(R.string.l_contacts_noBackups)
            requireView().findViewById<AppCompatTextView>(ViewIds.last_backup_description_text).text =
                getString(R.string.l_common_backupDescription)
        }
    }

    private fun showFrequencySelector() {
        // Returns without showing the sheet when the fragment has no activity.
        val activity = (activity as? FragmentActivity) ?: return
        FreqSelectorSheet().show(activity.supportFragmentManager, "FreqSelectorSheet")
    }

    private fun setOffline(offline: Boolean) {
        this.offline = offline
        updateToolbarTitle()
    }
}
