/*
 * This screen invites the user to start cleaning. It sets the toolbar title and wires the action
 * button to start analysis inside runWithStoragePermission. On every resume it checks storage
 * access again and switches the button, title and description between the start-scan texts and the
 * allow-access texts.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.hasStorageAccess
import com.vestel.cloud.R

class CleanerInactiveFragment : CleanerBaseFragment() {
    private val layoutId = R.layout.fragment_cleaner_inactive
    override val stubLayoutRes: Int get() = layoutId

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.a_nav_cleaning)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        (this.view?.findViewById<View>(ViewIds.inactiveActionButton) as AppCompatButton).setOnClickListener { onActionClicked(it) }
    }

    private fun onActionClicked(it: View) {
        // One button serves both states: the same handler runs whether its label reads start-scan
        // or allow-access.
        runWithStoragePermission {
            CleanerHelper.analyze(true)
        }
    }

    /**
     * This runs again each time the screen returns to the foreground, for example after the user
     * leaves to grant access, so the labels match the current permission.
     */
    override fun onResume() {
        super.onResume()
        showPermDeniedToast()
    }

    private fun showPermDeniedToast() {
        // Read once, so all three texts use the same access result.
        val hasAccess = hasStorageAccess()
        (view?.findViewById<View>(ViewIds.inactiveActionButton) as AppCompatButton).setText(
            if (hasAccess) R.string.a_common_startScan
            else R.string.a_preloader_allowAccess
        )
        (view?.findViewById<View>(ViewIds.inactiveTitleText) as AppCompatTextView).setText(
            if (hasAccess) R.string.l_cleaner_launchScanTitle
            else R.string.l_cleaning_allowAccessTitle
        )

        (view?.findViewById<View>(ViewIds.inactiveDescriptionText) as AppCompatTextView).setText(
            if (hasAccess) R.string.l_cleaner_descriptionMessage
            else R.string.l_cleaning_allowAccessMessage
        )
    }
}
