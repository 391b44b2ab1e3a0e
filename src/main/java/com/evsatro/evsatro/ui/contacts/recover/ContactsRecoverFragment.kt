/*
 * Shows the progress of restoring deleted contacts by observing the shared ContactsVM recover
 * state and redrawing the title, description, circular progress bar and percentage text on each
 * update. The ContactsVM is scoped to rootFragment, so the recovery started from the selector
 * screen is the one seen here. Completion and failure end in a toast. The inherited state field
 * records the outcome and decides what leaving the screen does: a running restore asks for
 * confirmation before it is cancelled. The close button cancels the recovery, while the back
 * button only navigates up.
 */
package com.evsatro.evsatro.ui.contacts.recover

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.contacts.ProgressBaseFragment
import com.evsatro.evsatro.ui.contacts.utils.State
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor
import com.evsatro.logging.Logger
import com.vestel.cloud.R

class ContactsRecoverFragment : ProgressBaseFragment() {

    private val contactsVM by lazy(LazyThreadSafetyMode.NONE) { ViewModelProvider(rootFragment).get(ContactsVM::class.java) }

    /**
     * While a restore is PROCESSING, a yes/no dialog stands between the user and leaving, and only
     * confirming cancels the recovery and navigates up. In any other state the recovery is
     * cancelled and the screen closes at once.
     */
    override val onBackPressed: () -> Unit = {
        when (state) {
            State.PROCESSING -> {
                writeProgressDialog(DialogHelper.showYesNoDialog(requireContext(), getString(R.string.l_contacts_stopOperationConfirmation),
                    getString(R.string.l_contacts_restoreInProgress_title), callback = object : DialogHelper.DialogCallback {
                        override fun onConfirm() {
                            contactsVM.cancelRecover()
                            findNavController().navigateUp()
                        }

                        // Declining the dialog leaves the restore running and the screen open.
                        override fun onCancel() {}
                    }))
            }
            else -> {
                contactsVM.cancelRecover()
                findNavController().navigateUp()
            }
        }
    }

    override fun onViewReady(view: View, bundle: Bundle?) {
        super.onViewReady(view, bundle)
        // Navigates up first and then cancels, so closing always stops the recovery.
        requireView().findViewById<AppCompatButton>(ViewIds.closeButton).setOnClickListener {
            findNavController().navigateUp()
            contactsVM.cancelRecover()
        }
        // Leaves without cancelling, so a running recovery keeps going in ContactsVM.
        requireView().findViewById<AppCompatButton>(ViewIds.backButton).setOnClickListener {
            findNavController().navigateUp()
        }
        requireView().findViewById<FrameLayout>(ViewIds.retryLayout).setOnClickListener {
            // Asks the view model to reload after a delay when the retry area is tapped.
            contactsVM.refreshWithDelay()
        }
        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed and resume with
        // the latest value when a new view is created.
        contactsVM.recoverStateData.observe(viewLifecycleOwner) {
            writeProgressDialog(it)
        }
    }

    /**
     * Maps each recover state to the UI and to the local state field, which onBackPressed reads to
     * decide whether leaving needs confirmation.
     */
    private fun writeProgressDialog(it: RecoverProcessor.RecoverState) {
        when (it) {
            is RecoverProcessor.RecoverState.Processing -> {
                state = State.PROCESSING
                requireView().findViewById<AppCompatTextView>(ViewIds.titleText).setText(R.string.l_notification_restoringDeletedContacts)
                requireView().findViewById<AppCompatTextView>(ViewIds.descriptionText).setText(R.string.l_contacts_addingContacts)
                requireView().findViewById<CircularProgressBar>(ViewIds.progressBar).isIndeterminate = false
                // The two steps map progress onto the bar differently. ADDING multiplies by ten,
                // so a progress of 5 shows 50. COLLECTING adds 10 to ninety times the progress, so
                // 0 shows 10 and 1 shows 100.
                when {
                    it.recoverStep == RecoverProcessor.RecoverStep.ADDING -> {
                        requireView().findViewById<CircularProgressBar>(ViewIds.progressBar).progress = it.progress * 10
                    }
                    it.recoverStep == RecoverProcessor.RecoverStep.COLLECTING -> {
                        requireView().findViewById<CircularProgressBar>(ViewIds.progressBar).progress =
                                10 + 90 * it.progress
                    }
                }
                // The label is read back from the bar and truncated to an integer, so a bar value
                // of 55.9 shows "55%".
                requireView().findViewById<AppCompatTextView>(ViewIds.progressText).text =
                        "${requireView().findViewById<CircularProgressBar>(ViewIds.progressBar).progress.toInt()}%"
            }
            is RecoverProcessor.RecoverState.None -> {
                // None is recorded as CANCELLED, and the views keep whatever they showed last.
                state = State.CANCELLED
            }
            is RecoverProcessor.RecoverState.Completed -> {
                // The bar is forced to 100 whatever the last progress value was.
                requireView().findViewById<CircularProgressBar>(ViewIds.progressBar).progress = 100f
                state = State.SUCCEED
                requireView().findViewById<AppCompatTextView>(ViewIds.titleText).setText(R.string.l_contacts_restoreCompleted_title)
                Toasts.showSuccess(requireActivity(), getString(R.string.l_notification_contactsRecoverCompleted))
            }
            is RecoverProcessor.RecoverState.Failed -> {
                // The throwable is logged before the state changes; the toast shows only generic
                // text, not the error.
                Logger.getDefaultLogger().error(javaClass.simpleName, "Restore failed>", it.throwable)
                state = State.FAILED

                Toasts.showError(
                    activity = requireActivity(),
                    title = getString(R.string.l_notification_recoverError),
                    subtitle = getString(R.string.l_common_tryAgainNote)
                )
            }
        }
    }
}
