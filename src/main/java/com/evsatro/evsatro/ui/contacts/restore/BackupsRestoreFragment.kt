/*
 * Runs a contacts restore screen. The start button asks the shared view model to restore, and each
 * restore state it emits is drawn into the title, status text and a circular progress bar. Each
 * state also sets the inherited state field, which the back handler reads to decide whether to ask
 * before cancelling. Close and back both cancel the restore and leave the screen, while Done only
 * leaves it.
 */
package com.evsatro.evsatro.ui.contacts.restore

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.contacts.ProgressBaseFragment
import com.evsatro.evsatro.ui.contacts.utils.State
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreState
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreStep
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import kotlin.LazyThreadSafetyMode

class BackupsRestoreFragment : ProgressBaseFragment() {
    /**
     * While processing, back shows a yes/no dialog, and only confirming cancels and navigates up;
     * in any other state it cancels and leaves at once, so a finished or failed restore is also
     * sent a cancel.
     */
    override val onBackPressed: () -> Unit = {
        if (state == State.PROCESSING) {
            writeProgressDialog(DialogHelper.showYesNoDialog(
                requireContext(),
                getString(R.string.l_contacts_stopOperationConfirmation),
                getString(R.string.l_contacts_restoreInProgress_title),
                callback = object :
                    DialogHelper.DialogCallback {
                    override fun onCancel() {

                    }

                    override fun onConfirm() {
                        contactsVM().cancelRestore()
                        findNavController().navigateUp()
                    }

                }
            ))
        } else {
            contactsVM().cancelRestore()
            findNavController().navigateUp()
        }

    }

    /**
     * Resolved on first use from rootFragment, so this fragment shares the ContactsVM instance
     * held by that owner; NONE skips locking, as fragment callbacks run on the main thread.
     */
    private val contactsVMLazy = lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(rootFragment).get(ContactsVM::class.java)
    }
    private fun contactsVM(): ContactsVM {
        return contactsVMLazy.value
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(ViewIds.closeButton).setOnClickListener {
            onCloseClicked(it)
        }
        requireView().findViewById<AppCompatButton>(ViewIds.doneButton).setOnClickListener {
            onDoneClicked(it)
        }
        requireView().findViewById<FrameLayout>(ViewIds.startButton).setOnClickListener {
            onStartClicked(it)
        }
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // added again when it is recreated.
        contactsVM().restoreStateData.observe(viewLifecycleOwner) {
            onRestoreStateChanged(it)
        }
    }

    private fun onCloseClicked(view: View) {
        findNavController().navigateUp()
        contactsVM().cancelRestore()
    }

    private fun onDoneClicked(view: View) {
        findNavController().navigateUp()
    }

    private fun onStartClicked(view: View) {
        contactsVM().restoreBooks()
    }

    private fun onRestoreStateChanged(restoreState: RestoreState) {
        logInfo(TAG, "Restore state = $restoreState")
        when (restoreState) {
            is RestoreState.Processing -> {
                state = State.PROCESSING

                requireView().findViewById<AppCompatTextView>(ViewIds.titleText)
                    .setText(R.string.l_contacts_restoreInProgress_title)

                // Exact progress is only known while contacts are being added
                val indeterminate: Boolean = restoreState.restoreStep != RestoreStep.ADDING
                // The mode is only toggled when it differs, so repeated progress updates in the
                // same step do not reset the bar.
                if (requireView().findViewById<CircularProgressBar>(ViewIds.progressBar).isIndeterminate() != indeterminate) {
                    requireView().findViewById<CircularProgressBar>(ViewIds.progressBar)
                        .setIndeterminate(indeterminate)
                }

                // The status text follows the bar's mode: an indeterminate bar shows the
                // collecting text, and a determinate bar shows the please-wait text.
                requireView().findViewById<AppCompatTextView>(ViewIds.statusText).setText(
                    if (requireView().findViewById<CircularProgressBar>(ViewIds.progressBar).isIndeterminate()) {
                        R.string.l_contacts_collectingContacts
                    } else {
                        R.string.l_common_pleaseWait
                    }
                )
                if (!requireView().findViewById<CircularProgressBar>(ViewIds.progressBar).isIndeterminate()) {
                    // progress is treated as a fraction; toInt truncates, so 0.456 reads 45% while
                    // the bar receives 45.6.
                    requireView().findViewById<AppCompatTextView>(ViewIds.progressText).text =
                        (restoreState.progress * 100).toInt().toString() + "%"
                    requireView().findViewById<CircularProgressBar>(ViewIds.progressBar)
                        .setProgress(restoreState.progress * 100f)
                }
            }
            is RestoreState.None -> {
                // None only marks the screen cancelled and leaves the views as the last state left
                // them.
                state = State.CANCELLED

            }
            is RestoreState.Completed -> {
                state = State.SUCCEED
                // Only the title changes; the progress bar and status text keep their last values.
                requireView().findViewById<AppCompatTextView>(ViewIds.titleText)
                    .setText(R.string.l_contacts_restoreCompleted_title)
                Toasts
                    .showSuccess(requireActivity(), getString(R.string.l_notification_contactsRestoreCompleted))
            }
            is RestoreState.Failed -> {
                Logger.getDefaultLogger()
                    .error(this.javaClass.simpleName, "Restore failed>", restoreState.throwable)
                // The title and bar are left as they were, so the error toast is the visible
                // signal; FAILED also lets back leave without the dialog.
                state = State.FAILED

                Toasts.showError(
                    requireActivity(), getString(R.string.l_notification_restoreError),
                    getString(R.string.l_common_tryAgainNote)
                )

            }
        }
    }
}
