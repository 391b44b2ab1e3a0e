/*
 * Shows the log book's event list in a recycler, under a toolbar with a title and a back button
 * that navigates up. onViewReady subscribes the adapter to LogBook's event observable and delivers
 * each list on the main thread. onDestroyView disposes that subscription, so updates arrive only
 * while the view exists.
 */
package com.evsatro.evsatro.ui.more.notifications

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikelogbook.manager.LogBook
import com.evsatro.evsatro.ui.BaseFragment
import com.vestel.cloud.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class NotificationsFragment : BaseFragment() {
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
     * Holds the live subscription from onViewReady so onDestroyView can dispose it; it stays set
     * after disposal and is replaced when the view is created again.
     */
    private var events: Disposable? = null

    /** The log book's events, newest first, for as long as the view lives. */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val adapter = NotificationsAdapter()
        view.findViewById<RecyclerView>(R.id.notificationsRecycler).adapter = adapter
        // submitList updates the recycler, so each emission is moved to the main thread before it
        // reaches the adapter.
        events = LogBook.getInstance().eventListObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(adapter::submitList)
    }

    override fun onDestroyView() {
        // Disposed before the superclass tears the view down, so no list reaches an adapter whose
        // recycler is gone.
        events?.dispose()
        super.onDestroyView()
    }

    private fun onBackClick(view: View) {
        findNavController().navigateUp()
    }
}
