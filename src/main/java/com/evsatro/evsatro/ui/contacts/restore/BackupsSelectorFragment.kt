/*
 * Screen that lists contact backups and lets the user pick which ones to restore. onViewReady
 * wires up the list and observes the view model's backup and error LiveData, and onResume asks it
 * to load. Results reach onBooksChanged or onLoadError, which call setState; updateViews then
 * shows exactly one of the list, empty, error or loading views. A single action button is reused:
 * with a list shown it restores the checked books, and when the result is empty or an error it
 * goes back.
 */
package com.evsatro.evsatro.ui.contacts.restore

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.R as ViewIds
import com.evsatro.evsatro.tool.MiscUtils.runOnMainThread
import com.evsatro.evsatro.ui.contacts.ContactsBaseFragment
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.contacts.ContactsVM.ErrorState
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.vestel.cloud.R
import java.net.UnknownHostException

class BackupsSelectorFragment : ContactsBaseFragment() {
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val stubLayoutRes: Int = R.layout.fragment_contacts_restore

    /**
     * Scoped to rootFragment through ViewModelProvider, so other fragments that use the same owner
     * get this same instance.
     */
    private val contactsVm: ContactsVM by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(rootFragment).get(ContactsVM::class.java)
    }
    /**
     * Created with the fragment rather than its view, so the selection map survives view
     * recreation while this fragment instance lives.
     */
    private val adapter: BackupsAdapter = BackupsAdapter()

    /**
     * Kept so onResume can reapply it and onLoadError can tell whether a list is already on
     * screen.
     */
    private var currentState = State.LOADING

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.a_contacts_restoreBackup)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            onToolbarBack(it)
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.id.backupsList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@BackupsSelectorFragment.adapter
        }
        // Makes the button's enabled state and count follow each row tap.
        this.adapter.onSelectionChanged = this::refreshSelection

        contactsVm.backupsData.observe(viewLifecycleOwner, this::onBooksChanged)
        contactsVm.backupsErrorData.observe(viewLifecycleOwner, this::onLoadError)
        // With nothing selected, this starts the button disabled with a count of 0.
        refreshSelection()

        contactsVm.resetRestore()
    }

    /**
     * The button is enabled only when at least one book is checked; with two checked, it is
     * enabled and its text is formatted with 2.
     */
    private fun refreshSelection() {
        view?.findViewById<AppCompatButton>(ViewIds.id.actionButton)?.apply {
            isEnabled = adapter.selectedBooks.isNotEmpty()
        }
        view?.findViewById<AppCompatButton>(ViewIds.id.actionButton)?.apply {
            text =
                getString(
                    R.string.a_contacts_restoreSelectedDeletedContacts,
                    adapter.selectedBooks.size
                )
        }
    }

    override fun onResume() {
        super.onResume()
        contactsVm.loadBackups()
        // Reapplies the remembered state so the views match it again after the screen returns to
        // the foreground.
        setState(currentState)
    }

    private fun onBooksChanged(books: List<BookItem>) {
        val state = if (books.isNotEmpty()) {
            // Newest backups come first; sortedByDescending treats a null updatedAt as smallest,
            // so undated books end up last.
            adapter.setBooks(books.sortedByDescending { it.updatedAt })
            State.NOT_EMPTY
        } else {
            // On an empty result the adapter keeps its old rows, but EMPTY hides the list.
            State.EMPTY
        }
        setState(state)
    }

    private fun onLoadError(err: ErrorState) {
        // If a list is already shown, the error changes nothing visible and is only marked
        // handled.
        if (currentState !== State.NOT_EMPTY) {
            setState(State.ERROR)
            // Any error other than UnknownHostException, whether thrown directly or as the cause,
            // shows ERROR and stops; a host lookup failure instead waits for the network, then
            // shows loading and reloads.
            if (err.getValueIfNotHandled() !is UnknownHostException && err.getValueIfNotHandled()?.cause !is UnknownHostException) {
                err.setHandled(true)
                return
            } else {
                whenNetworkAvailable {
                    setState(State.LOADING)
                    contactsVm.loadBackups()
                }
            }
        }
        err.setHandled(true)
    }

    /**
     * currentState is assigned right after the view update is handed to runOnMainThread, so later
     * reads see the new state.
     */
    private fun setState(state: State) {
        runOnMainThread { updateViews(state) }
        currentState = state
    }

    private fun updateViews(value: State) {
        view?.findViewById<AppCompatTextView>(ViewIds.id.description)?.apply {
            setVisible(value == State.LOADING || value == State.NOT_EMPTY)
        }
        view?.findViewById<RecyclerView>(ViewIds.id.backupsList)?.apply { setVisible(value == State.NOT_EMPTY) }
        view?.findViewById<FrameLayout>(ViewIds.id.emptyView)?.apply { setVisible(value == State.EMPTY) }
        view?.findViewById<FrameLayout>(ViewIds.id.errorView)?.apply { setVisible(value == State.ERROR) }
        view?.findViewById<FrameLayout>(ViewIds.id.loadingView)?.apply { setVisible(value == State.LOADING) }

        // In LOADING the button keeps whatever click listener the previous state gave it; only its
        // enabled state and text are refreshed.
        when(value) {
            State.NOT_EMPTY -> {
                refreshSelection()
                view?.findViewById<AppCompatButton>(ViewIds.id.actionButton)
                    ?.setOnClickListener(this::onRestoreClick)
            }
            State.EMPTY, State.ERROR -> {
                view?.findViewById<AppCompatButton>(ViewIds.id.actionButton)?.isEnabled = true
                view?.findViewById<AppCompatButton>(ViewIds.id.actionButton)
                    ?.setText(R.string.a_contacts_backToContacts)
                view?.findViewById<AppCompatButton>(ViewIds.id.actionButton)
                    ?.setOnClickListener(this::navigateBack)
            }
            else -> refreshSelection()
        }
    }

    private fun onRestoreClick(it: View) {
        withContactsPermission(getString(R.string.a_notification_allowRestoreContacts)) {
            findNavController().navigate(R.id.action_backups_restore)
            // The selected books are copied to a list when the click happens and passed on after
            // the navigation call, and only once the contacts permission callback runs.
            contactsVm.restoreBooks(adapter.selectedBooks.values.toList())
        }
    }

    private fun navigateBack(view: View) {
        findNavController().navigateUp()
    }

    private fun onToolbarBack(it: View) {
        findNavController().navigateUp()
    }

}
