/*
 * Screen listing photo buckets, each with a switch that chooses whether the folder is enabled,
 * plus a select-all switch on top. Once storage permission is granted, it subscribes to the
 * timeline's bucket list and hands each emission to BucketAdapter. It switches between the empty,
 * loading and content views as data arrives. The adapter reports whether all buckets are on, which
 * sets the select-all switch, while tapping select-all pushes one value to every bucket. When the
 * view is destroyed, the load is disposed and the adapter sends its queued changes at once.
 */
package com.evsatro.evsatro.ui.more.settings.bucket

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class BucketFragment : BaseFragment() {
    private var disposable: Disposable? = null
    override val navVisible: Boolean = false

    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val stubLayoutRes: Int = R.layout.fragment_more_bucket
    /**
     * Runs when storage permission is refused. The toast action asks again, and a grant from there
     * starts loading the list.
     */
    override val permissionDeniedAction: () -> Unit = {
        Toasts.showError(
            requireActivity(),
            getString(R.string.l_notification_storagePermNotGranted),
            cta = {
                requestStoragePermission { loadBuckets() }
            },
            durationMs = 5000L
        )
        updateState(State.EMPTY)
    }

    /**
     * Holds the last state applied. updateState reads it before overwriting, so the progress check
     * compares against the previous state.
     */
    private var state = State.EMPTY
    /**
     * Going from EMPTY to LOADING shows the progress. A reload after NOT_EMPTY hides content,
     * empty view and progress alike until the result arrives.
     */
    private fun updateState(state: State) {
        view?.findViewById<RelativeLayout>(ViewIds.bucketContent)
            ?.apply { setVisible(state == State.NOT_EMPTY) }
        view?.findViewById<FrameLayout>(ViewIds.bucketEmpty)
            ?.apply { setVisible(state == State.EMPTY) }
        // The progress is only shown while nothing has been loaded yet
        view?.findViewById<ContentLoadingProgressBar>(ViewIds.bucketProgress)
            ?.apply { setVisible(state == State.LOADING && this@BucketFragment.state != State.NOT_EMPTY) }
        this.state = state
    }

    /**
     * Sets the screen title and makes the back button navigate up.
     */
    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.apply {
            text = getString(R.string.a_settings_selectFolders)
        }
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            onBackClick(it)
        }
    }

    /**
     * One adapter exists per fragment instance and is reattached whenever the view is rebuilt.
     */
    private val adapter = BucketAdapter()
    private fun onBackClick(view: View) {
        findNavController().navigateUp()
    }

    /**
     * The listener is set before any data arrives, so the first setBuckets already updates the
     * select-all switch. The empty view stays until permission is granted, and loading starts only
     * from the grant callback.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        adapter.listener = object : BucketAdapter.BucketSwitchListener {
            override fun onChecked(checked: Boolean) {
                requireView().findViewById<SwitchCompat>(ViewIds.selectAllSwitch).isChecked = checked
            }
        }
        requireView().findViewById<RecyclerView>(ViewIds.bucketList).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(ViewIds.bucketList).adapter = adapter
        requireView().findViewById<LinearLayoutCompat>(ViewIds.selectAllContainer).setOnClickListener {
            onSwitchClick(it)
        }

        updateState(State.EMPTY)
        requestStoragePermission { loadBuckets() }
    }

    /**
     * Disposes any earlier subscription first, so only one load feeds the adapter. The
     * subscription stays open while empty lists arrive, each one showing the empty view, and ends
     * after the first non-empty list.
     */
    private fun loadBuckets() {
            updateState(State.LOADING)
            disposable?.dispose()
            disposable = PhotoManager
                .timeline
                .getBuckets()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        updateState(State.EMPTY)
                        DialogHelper.showMessageDialog(
                            requireActivity(),
                            getString(R.string.l_notification_defaultError)
                        )
                        Logger.getDefaultLogger()
                            .error(TAG, "getBucketListObservable operation failed. ", it)
                    },
                    onNext = {
                        Logger.getDefaultLogger()
                            .debug(TAG, "getBucketListObservable operation success. size = ${it.size}")
                        updateState(if (it.isEmpty()) State.EMPTY else State.NOT_EMPTY)
                        adapter.setBuckets(it)
                        // Stop listening once a non-empty list has arrived
                        if (it.isNotEmpty()) disposable?.dispose()
                    }
                )
    }

    /**
     * Flips the select-all switch, then applies its new value to every bucket, which queues all of
     * them for sending.
     */
    private fun onSwitchClick(view: View) {
        requireView().findViewById<SwitchCompat>(ViewIds.selectAllSwitch).let {
            it.isChecked = !it.isChecked
        }
        adapter.setAllChecked(requireView().findViewById<SwitchCompat>(ViewIds.selectAllSwitch).isChecked)
    }

    /**
     * Calling release sends the changes still waiting on the adapter's timer instead of leaving
     * them unsent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
        adapter.release()
    }
}
