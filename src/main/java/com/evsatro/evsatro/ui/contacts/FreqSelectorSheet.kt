/*
 * Shows a bottom sheet that lists every backup frequency as a label and marks the one the planned
 * backup processor currently uses. Tapping a row hands the chosen frequency to the contacts view
 * model and closes the sheet. The view model is looked up lazily from the top fragment of the
 * activity, so that fragment must be a ContactsRootFragment when a row is first tapped.
 */
package com.evsatro.evsatro.ui.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.contacts.utils.frequencyLabel
import com.evsatro.evsatro.ui.utils.getTopFragment
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.vestel.cloud.R
import kotlin.LazyThreadSafetyMode

class FreqSelectorSheet : BaseBottomSheetDialogFragment() {

    /**
     * Resolved on first use, which is inside the click callback, so the root fragment lookup
     * happens only when a frequency is picked; NONE skips locking, and click callbacks run on the
     * main thread.
     */
    private val contactsVm by lazy(LazyThreadSafetyMode.NONE) { contactsVmOf() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_backup_freq, container, false)
        view.findViewById<RecyclerView>(ViewIds.freqList)
            .layoutManager = LinearLayoutManager(requireContext())
        // Labels follow enum declaration order, so a list index equals the enum ordinal; the
        // current index below and the lookup in the callback both rely on this, e.g. tapping row 2
        // maps back to values()[2].
        val list = BackupFrequency.values().map { it.frequencyLabel() }
        val currentIndex = ContactManager.plannedBackupProcessor.backupFrequency.ordinal
        view.findViewById<RecyclerView>(ViewIds.freqList).adapter =
            FrequencyAdapter(list, currentIndex) { index: Int ->
                contactsVm.setFrequency(BackupFrequency.values()[index])
                dismiss()
            }
        return view
    }

    private fun rootFragmentOf(): ContactsRootFragment {
        val topFragment = requireActivity().supportFragmentManager.getTopFragment()
        // The cast throws ClassCastException if another fragment is on top.
        return (topFragment as ContactsRootFragment)
    }

    // The view model is shared with the contacts root fragment.
    private fun contactsVmOf(): ContactsVM {
        val mainFragment = rootFragmentOf()
        return ViewModelProvider(mainFragment).get(ContactsVM::class.java)
    }
}
