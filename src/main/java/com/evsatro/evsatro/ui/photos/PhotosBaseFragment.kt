/*
 * Base for photo screens. It wires pull-to-refresh to an overridable hook and locks the pager's
 * swiping while an action mode is open, then unlocks it when that mode closes.
 */
package com.evsatro.evsatro.ui.photos

import android.os.Bundle
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsatro.evsatro.ui.view.LockableViewPager
import com.vestel.cloud.R

open class PhotosBaseFragment : PhotosOpBaseFragment() {

    companion object {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The refresh layout is optional, and a layout without it simply gets no refresh handling.
        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.apply {
            setColorSchemeResources(R.color.refresh_indicator_color)
            setOnRefreshListener {
                handleRefresh()
            }
        }
    }

    private fun handleRefresh() {
        readProgressDialog()
    }

    /**
     * Empty by default, so a swipe refresh does nothing unless a subclass overrides this.
     */
    protected open fun readProgressDialog() {

    }

    override fun onActionModeStarted() {
        super.onActionModeStarted()
        activity?.findViewById<LockableViewPager>(R.id.pager)?.apply {
            swipeLocked = true
        }
    }

    override fun onActionModeClosed() {
        super.onActionModeClosed()
        activity?.findViewById<LockableViewPager>(R.id.pager)?.apply {
            swipeLocked = false
        }
    }

}
