/*
 * Base for restore progress screens: subclasses drive the UI by assigning state, whose setter
 * switches the progress icon, bar, text, result icon and the Done, Cancel and Retry buttons for
 * that phase, then stores the value. A dialog registered through writeProgressDialog is dismissed
 * once the state becomes cancelled, failed or succeeded. The setter reads view, so if it runs
 * while there is no view, the safe-call lines do nothing but the lines with !! throw
 * NullPointerException.
 */
package com.evsatro.evsatro.ui.contacts

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.contacts.utils.State
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.vestel.cloud.R

abstract class ProgressBaseFragment : ContactsBaseFragment() {

    private var dialog: androidx.appcompat.app.AlertDialog? = null

    override val stubLayoutRes: Int = R.layout.fragment_restore_progress

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.l_contacts_restore_title)
    }

    /**
     * Replacing the reference does not dismiss a dialog stored earlier.
     */
    protected fun writeProgressDialog(dialog: androidx.appcompat.app.AlertDialog?) {
        this.dialog = dialog
    }

    protected fun getConnectivity() = state

    /**
     * The initializer writes the backing field directly without running the setter, so the views
     * are not adjusted until the first assignment.
     */
    protected var state: State = State.PROCESSING
        set(value) {
        when (value) {
            State.PROCESSING -> {
                view?.findViewById<View>(ViewIds.restoreProgressIcon)?.setVisible(true)
                view?.findViewById<View>(ViewIds.restoreProgressBar)?.setVisible(true)
                view?.findViewById<View>(ViewIds.restoreProgressText)?.setVisible(true)
                view?.findViewById<View>(ViewIds.restoreResultIcon)?.setVisible(false)
                view?.findViewById<View>(ViewIds.restoreDone)?.setVisible(false)
                view?.findViewById<View>(ViewIds.restoreCancel)?.setVisible(true)
                view?.findViewById<View>(ViewIds.restoreRetry)?.setVisible(false)
            }
            State.CANCELLED -> {
                // Cancelling clears both texts and leaves only the Done button visible.
                view?.findViewById<AppCompatTextView>(ViewIds.restoreTitle)!!.text = ""
                view?.findViewById<AppCompatTextView>(ViewIds.restoreMessage)!!.text = ""
                view?.findViewById<View>(ViewIds.restoreResultIcon)?.setVisible(false)
                // INVISIBLE keeps the icon's space in the layout while hiding it.
                view?.findViewById<AppCompatImageView>(ViewIds.restoreProgressIcon)!!.visibility = View.INVISIBLE
                view?.findViewById<View>(ViewIds.restoreProgressBar)?.setVisible(false)
                view?.findViewById<View>(ViewIds.restoreCancel)?.setVisible(false)
                view?.findViewById<View>(ViewIds.restoreDone)?.setVisible(true)
                view?.findViewById<View>(ViewIds.restoreRetry)?.setVisible(false)
                showPermDeniedToast()
            }
            State.FAILED, State.SUCCEED -> {
                // Failure and success share one branch, and isSuccess picks texts, icon and Retry;
                // the title is set only on failure, so a success keeps whatever title is already
                // shown.
                val isSuccess = State.SUCCEED == value
                if (!isSuccess) {
                    view?.findViewById<AppCompatTextView>(ViewIds.restoreTitle)!!
                        .setText(R.string.l_contacts_restoreError_title)
                }
                view?.findViewById<AppCompatTextView>(ViewIds.restoreMessage)!!.text =
                    if (isSuccess) "" else getString(R.string.l_notification_tryAgain)
                view?.findViewById<AppCompatImageView>(ViewIds.restoreResultIcon)!!
                    .setImageResource(if (isSuccess) R.drawable.ic_restore_completed else R.drawable.ic_restore_failed)
                view?.findViewById<View>(ViewIds.restoreProgressIcon)?.setVisible(true)
                view?.findViewById<View>(ViewIds.restoreProgressBar)?.setVisible(true)
                // The bar is made determinate and filled to 100 so the ring appears complete for
                // either outcome.
                view?.findViewById<CircularProgressBar>(ViewIds.restoreProgressBar)!!.setIndeterminate(false)
                view?.findViewById<CircularProgressBar>(ViewIds.restoreProgressBar)!!.setProgress(100f)
                view?.findViewById<AppCompatTextView>(ViewIds.restoreProgressText)!!.text = ""
                view?.findViewById<View>(ViewIds.restoreResultIcon)?.setVisible(true)
                view?.findViewById<View>(ViewIds.restoreCancel)?.setVisible(false)
                view?.findViewById<View>(ViewIds.restoreDone)?.setVisible(true)
                // Retry is offered only after a failure.
                view?.findViewById<View>(ViewIds.restoreRetry)?.setVisible(!isSuccess)
                showPermDeniedToast()
            }
            else -> {
            }
        }
        // Stored after the view updates, so if one of the !! lines throws, state keeps its
        // previous value.
        field = value
    }

    // Dismisses the progress dialog if it is currently shown.
    private fun showPermDeniedToast() {
        // A null dialog or one that is not showing is left alone.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }
}
