/*
 * Drives a photo timeline screen in one of two modes: a personal mode that reflects upload and
 * local-scan status, and a family mode that reflects family membership. In onViewReady it
 * subscribes to the right stream and attaches app bar and bottom-nav offset listeners;
 * onDestroyView disposes and removes them. Each stream update picks one status card via
 * updStatusWidget or updFamilyStatusWidget. The card's translationY is recomputed from
 * bottomOffset whenever the app bar or bottom nav moves. Action mode hides the card, strips the
 * list padding and shifts the list; closing it restores the card's last requested visibility.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.subscriptions.SubscriptionsManager
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.NavTab
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.ScrollInfo
import com.evsatro.evsatro.ui.utils.handleFailure
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.google.android.material.appbar.AppBarLayout
import com.vestel.cloud.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy

class TimelineFragment : TimelineBaseFragment(), AppBarLayout.OnOffsetChangedListener {
    //region Variables
    var scrollPending = false
    /**
     * Holds either the combined upload/scan subscription or the family-members subscription,
     * depending on instanceType.
     */
    private var bottomSubscription: Disposable? = null
    /**
     * Created only when the invite card is tapped; it is replaced on each tap and disposed in
     * onDestroyView.
     */
    private var familySubscription: Disposable? = null
    /**
     * Last offset reported by AppBarLayout. It is 0 when the bar is fully expanded and grows
     * negative as the bar collapses.
     */
    private var appBarOffset: Int = 0
    /**
     * Last visibility accepted by setWidgetVisible. onActionModeClosed uses it to restore the
     * card.
     */
    private var widgetVisible: Boolean = false

    /**
     * navVisible is therefore always true.
     */
    private val useBottomNav = true
    /**
     * isToolbarEnabled is therefore always false.
     */
    private val hasContent = false
    //endregion Variables


    //region Function overrides
    override val isToolbarEnabled: Boolean get() = hasContent
    override val navVisible: Boolean? get() = useBottomNav
    /**
     * Vertical translation for the status card and list padding. Example: nav 56, app bar 64,
     * appBarOffset 0, currentOffset 0 gives -120. If the app bar collapses to -64, the result is
     * -(56+64-64-0) = -56. The !! throws if bottomNavBehavior is null.
     */
    private val bottomOffset: Float
        get() = -(getBottomNavHeight()
                + getAppBarHeight()
                + appBarOffset
                - bottomNavBehavior!!.currentOffset)

    /**
     * Asks the timeline recycler's fast scroller to refresh. The !! throws when the view or the
     * recycler is absent, so call it only while the view exists.
     */
    fun updateFastScroller(offset: Float) {
        view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)!!.fastScroller?.refresh()
    }

    override fun onStateChanged(newState: State, currentState: State) {
        super.onStateChanged(newState, currentState)
        // Restores the scroll position only on the first transition from loading to content, not
        // on later content updates.
        if (newState == State.NOT_EMPTY && currentState == State.LOADING) {
            // Family mode never saves a position in onPause, so there is nothing to restore here.
            if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
                // Restore the scroll position saved in onPause
                bottomNavBehavior?.let { behavior ->
                    getLayoutManager()?.scrollToPositionWithOffset(
                        navActivityVM.scrollInfo.position,
                        (navActivityVM.scrollInfo.offset - behavior.currentOffset).toInt()
                    )
                }
            }
        }
    }

    /**
     * Keeps the status card pinned above the bars as the app bar scrolls: the offset is stored
     * first, because bottomOffset reads it.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, offset: Int) {
        appBarOffset = offset
        view?.findViewById<View>(ViewIds.id.status_widget_layout)?.translationY = bottomOffset
    }

    override fun onViewReady(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewReady(view, savedInstanceState)
        // Both listeners are removed in onDestroyView. Registering them here ties them to the
        // view's lifetime.
        appBarLayout?.addOnOffsetChangedListener(this)
        bottomNavBehavior?.addOffsetListener(bottomNavOffsetListener)
        // The add-photos button is shown and wired only in family mode.
        if (instanceType == PhotosHelper.PhotosInstanceType.FAMILY) {
            (this.view?.findViewById<View>(ViewIds.id.add_family_photos_button)).setVisible(true)
            this.view?.findViewById<AppCompatButton>(ViewIds.id.add_family_photos_button)!!.setOnClickListener {
                findNavController().navigate(R.id.fragment_add_family_photos)
            }
        }
        // These lookups use !!, so the layout must contain both buttons in either mode.
        this.view?.findViewById<AppCompatImageView>(ViewIds.id.photos_op_button)!!.setOnClickListener {
            showPhotosOptions()
        }
        this.view?.findViewById<AppCompatImageView>(ViewIds.id.bottom_actions_button)!!.setOnClickListener {
            showBottomActions()
        }

        // asLiveData with viewLifecycleOwner stops delivering tab events once the view is
        // destroyed.
        navActivityVM.tabFlow
            .asLiveData()
            .observe(viewLifecycleOwner) { event ->
                if (scrollPending && event is NavTab.Refresh) {
                    scrollToTop()
                }
            }

        // Drops any subscription left from an earlier view before replacing it, so updates are not
        // delivered twice.
        bottomSubscription?.dispose()
        bottomSubscription = if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            // combineLatest emits only after both upload status and scan status have produced a
            // value. After that, every change to either one re-evaluates the card with the latest
            // pair.
            Observable.combineLatest(
                PhotoManager.uploadManager.statusObservable
                    .observeOn(AndroidSchedulers.mainThread()),
                PhotosHelper.scanStatusObservable.observeOn(AndroidSchedulers.mainThread()),
                BiFunction<UploadStatus, Boolean, Unit> { status, isLocalScanned ->
                    onUploadStatusUpdated(this, status, isLocalScanned)
                }
            ).subscribe()
        } else {
            // In family mode the card depends only on the number of family members.
            PhotoManager.familyManager.observeFamilyMembers()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onFamilyListChanged(this, it)
                }
        }
    }


    override fun onPause() {
        if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            // Saves the first visible item and its top edge in pixels for onStateChanged. If that
            // item has no laid-out view, the offset falls back to 0. The !! throws if there is no
            // layout manager.
            val pos: Int = getLayoutManager()!!.findFirstVisibleItemPosition()
            val topOffset = getLayoutManager()!!.findViewByPosition(pos)?.top ?: 0
            navActivityVM.scrollInfo = ScrollInfo(pos, topOffset)
        }
        super.onPause()
    }

    override fun onDestroyView() {
        // Disposal and listener removal happen before super, while appBarLayout and
        // bottomNavBehavior are still reachable.
        bottomSubscription?.dispose()
        familySubscription?.dispose()
        appBarLayout?.removeOnOffsetChangedListener(this)
        bottomNavBehavior?.removeOffsetListener(bottomNavOffsetListener)
        super.onDestroyView()
    }

    override fun onItemsChanged() {
        if (scrollPending) {
            // A state other than NOT_EMPTY leaves nothing to scroll, so the nav controls are
            // simply shown.
            if (getState() == State.NOT_EMPTY) {
                val itemCount: Int = getAdapter().itemCount
                // With 500 or more items the list is assumed taller than the screen, so it skips
                // the measurement pass.
                if (itemCount >= 500) {
                    view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)?.isNestedScrollingEnabled = true
                } else {
                    // Enable nested scrolling only if the list is taller than the space left between the bars
                    view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)?.post {
                        // Posted so the range is measured after the new items are laid out.
                        val scrollRange =
                            view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)
                                ?.computeVerticalScrollRange() ?: 0
                        // A range of 0 means the list has not been laid out yet. In that case
                        // nested scrolling and the nav controls are left unchanged.
                        if (scrollRange > 0) {
                            val scrollable =
                                scrollRange > getScreenHeight() - getAppBarHeight() - getBottomNavHeight()
                            view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)
                                ?.isNestedScrollingEnabled = scrollable
                            if (!scrollable) {
                                showNavControls(true, 250)
                            }
                        }
                    }
                }
            } else {
                showNavControls(true, 250)
            }
        }
    }

    override fun onActionModeStarted() {
        super.onActionModeStarted()
        // Action mode drops the bar-dependent padding and fast-scroller offset that
        // bottomNavOffsetListener applies. The list is then shifted so its content does not jump
        // while the bars change.
        view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)?.let { recycler ->
            recycler.fastScroller?.setBottomOffset(0f)
            recycler.setPadding(0, 0, 0, 0)
            if (recycler.isNestedScrollingEnabled) {
                val lastVisibleItemPosition: Int? = getLayoutManager()?.findLastVisibleItemPosition()
                // When the bottom nav is showing and the last item is already on screen, the list
                // is shifted by the full app bar height after the next layout. The !! calls throw
                // if bottomNavBehavior or the adapter is null.
                if (!bottomNavBehavior!!.isBottomNavHidden()
                    && lastVisibleItemPosition == recycler.adapter!!.itemCount - 1
                ) {
                    // The last item is visible: shift the list by the app bar height once it is laid out
                    recycler.doOnPreDraw {
                        recycler.scrollBy(0, getAppBarHeight())
                    }
                } else {
                    // appBarOffset is 0 or negative, so this scrolls by the amount the app bar is
                    // currently collapsed. Example: an offset of -64 gives scrollBy(0, 64).
                    recycler.scrollBy(0, -appBarOffset)
                }
            }
        }
        // The card is hidden directly; setWidgetVisible would keep widgetVisible unchanged, so it
        // can be restored afterwards.
        view?.findViewById<View>(ViewIds.id.status_widget_layout)?.setVisible(false)
        view?.findViewById<LinearLayoutCompat>(ViewIds.id.action_mode_panel)?.let { cv ->
            cv.setVisible(true)
            // The selection panel sits one app bar height down.
            cv.translationY = getAppBarHeight().toFloat()
        }
    }

    override fun onActionModeClosed() {
        super.onActionModeClosed()
        // Applies the same collapse-based shift as the non-last-item case on start.
        view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)?.scrollBy(0, -appBarOffset)

        view?.findViewById<LinearLayoutCompat>(ViewIds.id.action_mode_panel)?.setVisible(false)
        itemInteractionController?.setMultipleChoiceMode(false)
        // Posted so bottomOffset is computed after the bottom nav has been laid out again, then
        // reapplies the visibility recorded before or during action mode.
        bottomNavView?.post { setWidgetVisible(widgetVisible) }
    }

    override fun onSelectionModeChanged(mode: Boolean) {
        setActionMode(mode)
    }

    override fun onItemCountChanged(count: Int) {
        updateSelectionCount(count)
    }
    //endregion Function overrides


    //region Custom functions
    /**
     * Shows the status widget for the first matching upload status reason, or hides it.
     */
    private fun updStatusWidget(statusReasons: List<UploadStatus.Reason?>, isLocalScanned: Boolean) {
        // Branches are checked in priority order and only the first match is shown. Example:
        // reasons [NO_CONNECTION, LOW_BATTERY] show the connection card, and an empty list with
        // scanning finished hides the card. Branches without an action install an empty click
        // listener, so the previous card's action cannot fire.
        when {
            statusReasons.contains(UploadStatus.Reason.BACKEND_NOT_READ) -> {
                setWidgetVisible(true)
                // While the backend is not ready, lost connectivity shows an offline card instead
                // of the sync progress.
                if (statusReasons.contains(UploadStatus.Reason.NO_CONNECTION)) {
                    // No internet connection
                    view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(false)
                    view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(false)
                    view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)
                        ?.setImageResource(R.drawable.ic_timeline_widget_connection_lost)
                    view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                        ?.setText(R.string.l_notification_offlineError)
                    view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.setVisible(false)
                    view?.findViewById<View>(ViewIds.id.status_widget_card)?.setOnClickListener { }
                } else {
                    // Connected, sync with the server in progress
                    view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(false)
                    view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(true)
                    view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)?.setImageDrawable(null)
                    view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                        ?.setText(R.string.l_notification_gettingPhotos)
                    view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.setVisible(false)
                    view?.findViewById<View>(ViewIds.id.status_widget_card)?.setOnClickListener { }
                }
            }
            statusReasons.contains(UploadStatus.Reason.LOW_CLOUD_STORAGE) -> {
                // No space on server
                setWidgetVisible(true)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(true)
                view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(false)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)
                    ?.setImageResource(R.drawable.ic_timeline_widget_warning)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                    ?.setText(R.string.l_notification_spaceError)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.let { cv ->
                        cv.setVisible(true)
                        cv.setText(R.string.l_common_upgrade)
                    }
                view?.findViewById<View>(ViewIds.id.status_widget_card)?.setOnClickListener {
                    // A null billing flag is treated like false and opens the upgrade screen. If
                    // the activity is not a NavActivity, the tap does nothing.
                    if (PreferencesStore.isProfileBillingAvailable == true) {
                        SubscriptionsManager.attach(requireActivity())
                    } else {
                        (activity as? NavActivity)?.openUpgradeScreen()
                    }
                }
            }
            statusReasons.contains(UploadStatus.Reason.STORAGE_PERMISSION_NOT_GRANTED) -> {
                // No storage permissions
                setWidgetVisible(true)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(true)
                view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(false)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)
                    ?.setImageResource(R.drawable.ic_timeline_widget_warning)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                    ?.setText(R.string.l_notification_storagePermNotGranted)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.let { cv ->
                        cv.setVisible(true)
                        cv.setText(R.string.a_notification_resumeUpload)
                    }
                view?.findViewById<View>(ViewIds.id.status_widget_card)
                    ?.setOnClickListener { requestStoragePermission { PhotosHelper.onStoragePermissionGranted() } }
            }
            // A pending local scan outranks the auto-upload, Wi-Fi, connection and battery
            // reasons, but not the backend, storage-space or permission reasons.
            !isLocalScanned -> {
                // Local media scan is still running
                setWidgetVisible(true)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(false)
                view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(true)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)?.setImageDrawable(null)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                    ?.setText(R.string.l_notification_searchingPhotosAndVideos)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.setVisible(false)
                view?.findViewById<View>(ViewIds.id.status_widget_card)?.setOnClickListener { }
            }
            statusReasons.contains(UploadStatus.Reason.AUTO_UPLOAD_DISABLED) -> {
                // Personal tab, auto upload is disabled in settings
                setWidgetVisible(true)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(true)
                view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(false)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)
                    ?.setImageResource(R.drawable.ic_timeline_widget_autoupload_disabled)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                    ?.setText(R.string.l_notification_autoUploadDisabled)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.let { cv ->
                        cv.setVisible(true)
                        cv.setText(R.string.a_notification_clickToEnable)
                    }
                view?.findViewById<View>(ViewIds.id.status_widget_card)
                    ?.setOnClickListener { findNavController().navigate(R.id.fragment_photos_settings) }
            }
            statusReasons.contains(UploadStatus.Reason.NO_CONNECTION_WIFI) -> {
                setWidgetVisible(true)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(true)
                view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(false)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)
                    ?.setImageResource(R.drawable.ic_timeline_widget_connection_lost)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                    ?.setText(R.string.l_notification_noWifi)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.let { cv ->
                        cv.setVisible(true)
                        cv.setText(R.string.l_notification_uploadWillResumeLater)
                    }
                view?.findViewById<View>(ViewIds.id.status_widget_card)
                    ?.setOnClickListener { startActivity(Intent("android.settings.WIFI_SETTINGS")) }
            }
            statusReasons.contains(UploadStatus.Reason.NO_CONNECTION) -> {
                setWidgetVisible(true)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(false)
                view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(false)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)
                    ?.setImageResource(R.drawable.ic_timeline_widget_connection_lost)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                    ?.setText(R.string.l_notification_waitingForInternetConnection)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.let { cv ->
                        cv.setVisible(true)
                        cv.setText(R.string.l_notification_uploadWillResumeLater)
                    }
                view?.findViewById<View>(ViewIds.id.status_widget_card)
                    ?.setOnClickListener { }
            }
            statusReasons.contains(UploadStatus.Reason.LOW_BATTERY) -> {
                setWidgetVisible(true)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(false)
                view?.findViewById<CircularProgressBar>(ViewIds.id.status_widget_progress)?.setVisible(false)
                view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)
                    ?.setImageResource(R.drawable.ic_timeline_widget_battery)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                    ?.setText(R.string.l_notification_LowBattery)
                view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.let { cv ->
                        cv.setVisible(true)
                        cv.setText(R.string.l_notification_uploadWillResumeLater)
                    }
                view?.findViewById<View>(ViewIds.id.status_widget_card)?.setOnClickListener { }
            }
            else -> setWidgetVisible(false)
        }
    }

    /**
     * Shows an invite card whose tap starts an invite, or hides the card. The progress indicator's
     * visibility is not touched here.
     */
    private fun updFamilyStatusWidget(visible: Boolean) {
        if (visible) {
            setWidgetVisible(true)
            view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_badge)?.setVisible(true)
            view?.findViewById<AppCompatImageView>(ViewIds.id.status_widget_icon)
                ?.setImageResource(R.drawable.ic_timeline_widget_invite)
            view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_title)
                ?.setText(R.string.a_notification_inviteFamilyMembers)
            view?.findViewById<AppCompatTextView>(ViewIds.id.status_widget_action)?.setVisible(false)
            view?.findViewById<View>(ViewIds.id.status_widget_card)
                ?.setOnClickListener { onFamilyStatusClick(this, it) }
            setWidgetVisible(true)
        } else {
            setWidgetVisible(false)
        }
    }

    private fun onFamilyStatusClick(fragment: TimelineFragment, t: View) {
        // Disposing first keeps repeated taps from stacking subscriptions. Each onNext emission
        // sends an invite, and the cast throws if the emitted value is not a FamilyItem. Errors
        // are passed to the application's failure handler.
        fragment.familySubscription?.dispose()
        fragment.familySubscription = PhotoManager.familyManager.observeFamily()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    App.getInstance().handleFailure(it)
                }, onNext = {
                    val familyItem = it.value as FamilyItem
                    PhotosHelper.sendInvite(
                        fragment.requireActivity() as AppCompatActivity,
                        with(PhotosHelper) { familyItem.getInviteLink() },
                        fragment.getString(R.string.l_family_sendInvite)
                    )
                }
            )
    }

    private fun onFamilyListChanged(fragment: TimelineFragment, list: List<*>) {
        // Fewer than two members shows the invite card. Example: a list of size 0 or 1 shows it,
        // and size 2 hides it.
        fragment.updFamilyStatusWidget(list.size < 2)
    }

    private fun onUploadStatusUpdated(
        fragment: TimelineFragment,
        status: UploadStatus,
        isLocalScanned: Boolean
    ) {
        // Called for every combined emission on the main thread; it passes the reasons list and
        // scan flag straight through.
        fragment.updStatusWidget(status.reasons, isLocalScanned)
    }

    private fun setWidgetVisible(ae: Boolean) {
        // During action mode a request to show is ignored and widgetVisible keeps its previous
        // value. A request to hide still applies.
        if (ae && isActionModeActive) {
            return
        }
        this.widgetVisible = ae
        // The translation is set before the visibility, so the card appears already in place above
        // the bars.
        view?.findViewById<View>(ViewIds.id.status_widget_layout)?.translationY = bottomOffset
        view?.findViewById<View>(ViewIds.id.status_widget_layout)?.setVisible(ae)
    }

    private fun scrollToTop() {
        // Animates to the first item rather than jumping.
        view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)?.smoothScrollToPosition(0)
    }
    //endregion Custom functions


    private val bottomNavOffsetListener = { offset: Float ->
        view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)!!.fastScroller?.setBottomOffset(-bottomOffset)
        view?.findViewById<View>(ViewIds.id.status_widget_layout)?.translationY = bottomOffset
        if (!isActionModeActive) {
            // The bottom padding equals the space the bars cover, so the last items can scroll
            // clear of them. Action mode keeps the padding at 0, as set in onActionModeStarted.
            // The !! throws if the recycler is missing, and the lambda returns Unit to match the
            // listener's type.
            view?.findViewById<StickyRecyclerView>(ViewIds.id.timeline_recycler)!!.setPadding(0, 0, 0, -bottomOffset.toInt())
        }
        Unit
    }
}
