package com.evsatro.evsatro.ui.more.notifications

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ui.BaseFragment
import com.vestel.cloud.R

class NotificationsFragment : BaseFragment() {
    /**
     * Returns false so the base fragment can hide its navigation while this screen is shown.
     */
    override val navVisible: Boolean? = false

    override val toolbarLayoutRes = R.layout.toolbar_title_back
    override val stubLayoutRes = R.layout.fragment_more_notifications

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView?>(R.id.toolbar_title)?.apply {
            text = getString(R.string.a_more_notifications)
        }
        toolbar.findViewById<View>(R.id.toolbar_back)?.apply {
            setOnClickListener(::onBackClick)
        }
    }

    /**
     * Returns to the previous destination in the nav graph rather than finishing the activity.
     */
    private fun onBackClick(view: View) {
        findNavController().navigateUp()
    }
}
