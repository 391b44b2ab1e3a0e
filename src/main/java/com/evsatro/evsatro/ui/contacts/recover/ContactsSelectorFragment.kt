/*
 * Lists deleted contacts so the user can pick which ones to restore, then hands the selection to
 * the shared ContactsVM and opens the restore progress screen. Contacts arrive through
 * deletedContactsData, are sorted and submitted to a SelectableContactsAdapter, and a State value
 * (LOADING, NOT_EMPTY, EMPTY, ERROR) drives which layout is visible and what the action button
 * does. The toolbar "select all" checkbox and the adapter's selection listener update each other,
 * with a flag breaking the loop between them. The list is reloaded on every resume, and a load
 * error caused by UnknownHostException retries once the network returns.
 */
package com.evsatro.evsatro.ui.contacts.recover

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.ui.contacts.ContactsBaseFragment
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.contacts.utils.primaryValue
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.setVisible
import com.vestel.cloud.R
import java.net.UnknownHostException

class ContactsSelectorFragment : ContactsBaseFragment() {

    override val toolbarLayoutRes = R.layout.toolbar_title_back_checkbox

    override val stubLayoutRes = R.layout.fragment_contacts_recover

    private val contactsVM by lazy(LazyThreadSafetyMode.NONE) { ViewModelProvider(rootFragment).get(ContactsVM::class.java) }
    private val adapter = SelectableContactsAdapter()

    /**
     * Every assignment rebinds the views on the main thread with the new value. bindState gets
     * that value as a parameter, so it does not matter that the field is written after the call is
     * scheduled.
     */
    private var state = State.LOADING
        set(value) {
            MiscUtils.runOnMainThread {
                bindState(value)
            }
            field = value
        }

    private var selectAllCheckBox: AppCompatCheckBox? = null
    // Set while the checkbox is updated from the adapter, so unchecking it does not clear the selection
    private var ignoreCheckedChange = false

    /**
     * The button is enabled only when at least one contact is selected, and its label carries the
     * selection count, for example 3 selected gives the restore text formatted with 3.
     */
    private fun refreshActionButton() {
        view?.findViewById<AppCompatButton>(ViewIds.actionButton)?.isEnabled = adapter.getSelectedItems().isNotEmpty()
        view?.findViewById<AppCompatButton>(ViewIds.actionButton)?.text =
            getString(R.string.a_contacts_restoreSelectedDeletedContacts, adapter.getSelectedItems().size)
    }

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.a_contacts_deletedContacts)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            findNavController().navigateUp()
        }
        selectAllCheckBox = toolbar.findViewById(R.id.toolbar_checkbox)
        // Checking the box selects everything. Unchecking clears the selection only when the user
        // did it; when the adapter itself reports "not all checked", the flag is set and the
        // partial selection is kept. The flag is reset after every change.
        selectAllCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                adapter.selectAll()
            } else if (!ignoreCheckedChange) {
                adapter.clearSelection()
            }
            ignoreCheckedChange = false
            refreshActionButton()
        }
    }

    override fun onViewReady(view: View, bundle: Bundle?) {
        super.onViewReady(view, bundle)
        requireView().findViewById<RecyclerView>(ViewIds.contactsList).layoutManager =
                LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(ViewIds.contactsList).adapter = adapter
        // Keeps the toolbar checkbox in step with the adapter: it shows checked only when every
        // item is selected.
        adapter.setSelectionListener { isAllChecked ->
            ignoreCheckedChange = true
            selectAllCheckBox?.isChecked = isAllChecked
            refreshActionButton()
        }
        contactsVM.deletedContactsData.observe(viewLifecycleOwner, {
            val l = if (it.isNotEmpty()) {
                // Contacts without a primary value sort as an empty string, so they come before
                // named ones, for example null, "Ann", "Bob".
                val sortedList = it.sortedBy { contact ->
                    contact.primaryValue() ?: ""
                }
                adapter.submitList(sortedList)
                State.NOT_EMPTY
            } else {
                State.EMPTY
            }
            state = l
        })

        contactsVM.deletedContactsErrorData.observe(viewLifecycleOwner, ::onLoadError)

        refreshActionButton()

        // Clears any earlier recover result in the shared view model before a new selection is
        // made.
        contactsVM.resetRecover()
    }

    override fun onResume() {
        super.onResume()

        // Reloading on each resume means contacts restored or deleted elsewhere show up when the
        // user returns.
        contactsVM.loadDeletedContacts()
        // Re-apply the current state to rebind the views
        state = state
    }

    /**
     * An error only replaces the screen when no list is shown yet; once contacts are visible,
     * later load failures leave them on screen.
     */
    private fun onLoadError(event: ContactsVM.ErrorState) {
        if (state != State.NOT_EMPTY) {
            state = State.ERROR

            // A missing host, either directly or as the cause, is treated as lost connectivity, so
            // the screen goes back to LOADING and reloads when the network becomes available.
            if (event.getValueIfNotHandled() is UnknownHostException || event.getValueIfNotHandled()?.cause is UnknownHostException) {
                whenNetworkAvailable {
                    state = State.LOADING
                    contactsVM.loadDeletedContacts()
                }
            }
        }
        // The event is marked handled in every case, so the same error is not acted on twice.
        event.setHandled(true)
    }

    /**
     * Visibility follows state: the description shows while loading or listing, the list and
     * checkbox only with contacts, and each of the error, empty and loading layouts only in its
     * own state.
     */
    private fun bindState(state: State) {
        view?.findViewById<AppCompatTextView>(ViewIds.descriptionText)
            ?.setVisible(state == State.LOADING || state == State.NOT_EMPTY)
        view?.findViewById<RecyclerView>(ViewIds.contactsList)
            ?.setVisible(state == State.NOT_EMPTY)
        selectAllCheckBox?.setVisible(state == State.NOT_EMPTY)
        view?.findViewById<FrameLayout>(ViewIds.errorLayout)?.setVisible(state == State.ERROR)
        view?.findViewById<FrameLayout>(ViewIds.emptyLayout)?.setVisible(state == State.EMPTY)
        view?.findViewById<FrameLayout>(ViewIds.loadingLayout)?.setVisible(state == State.LOADING)

        // With nothing to restore, the action button becomes an always-enabled way back to the
        // contacts screen.
        if (state == State.EMPTY || state == State.ERROR) {
            view?.findViewById<AppCompatButton>(ViewIds.actionButton)?.isEnabled = true
            view?.findViewById<AppCompatButton>(ViewIds.actionButton)?.setText(
                R.string.a_contacts_backToContacts)
            view?.findViewById<AppCompatButton>(ViewIds.actionButton)?.setOnClickListener {
                findNavController().navigateUp()
            }
        } else {
            // In LOADING the button's text and enabled flag are refreshed, but its click listener
            // is left as it was.
            refreshActionButton()

            if (state == State.NOT_EMPTY) {
                view?.findViewById<AppCompatButton>(ViewIds.actionButton)?.setOnClickListener {
                    // Restoring needs the contacts permission. Once it is granted, the screen
                    // first navigates to the progress screen and then starts recovery with the
                    // selected contacts, taken from the values of the adapter's selection map.
                    withContactsPermission(getString(R.string.a_notification_allowRecoverContacts)) {
                        findNavController().navigate(R.id.action_contacts_recover)
                        contactsVM.recoverDeletedContacts(adapter.getSelectedItems().values.toList())
                    }
                }
            }
        }
    }
}
