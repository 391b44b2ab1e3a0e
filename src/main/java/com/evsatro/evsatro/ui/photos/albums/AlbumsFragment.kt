/*
 * Shows a paged grid of album items and switches the screen between loading, error, empty and
 * not-empty layouts as the adapter's paging load states arrive. onViewReady wires everything: the
 * grid layout manager, an ItemInteractionController that turns clicks into navigation and
 * selections into an action mode, a load-state listener, and three collectors tied to the view
 * lifecycle that feed the adapter and react to upload flags. The floating action button's vertical
 * translation is recomputed whenever the app bar offset or the bottom navigation offset changes.
 * The flags dataSubmitted and loadingDone are shared by the paging collector, the load-state
 * listener and checkEmptyState, and onDestroyView resets them and removes every listener that
 * onViewReady registered.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.vestel.cloud.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class AlbumsFragment : PhotosBaseFragment(), AppBarLayout.OnOffsetChangedListener {

    /**
     * Gates downloadSelectedPhotos; starts false, so that method does nothing until a caller
     * passes true through setReadyToShow.
     */
    private var readyToShow = false

    fun setReadyToShow(value: Boolean) {
        readyToShow = value
    }

    /**
     * Follows scrollable, which starts false.
     */
    override val isToolbarEnabled: Boolean get() = scrollable

    override val navVisible: Boolean? get() = refreshEnabled

    override val stubLayoutRes: Int get() = layoutRes

    private var state = State.LOADING
    /**
     * Visibility of each view is derived from newState alone: outside LOADING exactly one of the
     * ScrollView, RelativeLayout and LinearLayoutCompat is visible, and in LOADING none is and the
     * progress bar is shown. Every lookup goes through view?., so the call only records the state
     * when the view is gone. The stored state is later read by downloadSelectedPhotos.
     */
    private fun updateState(newState: State) {
        view?.findViewById<ScrollView>(ViewIds.id.Stub)
            ?.setVisible(newState == State.ERROR)
        if (newState == State.LOADING) {
            view
                ?.findViewById<ContentLoadingProgressBar>(ViewIds.id.PB)
                ?.alpha = 1.0F
            view
                ?.findViewById<ContentLoadingProgressBar>(ViewIds.id.PB)
                ?.show()
        } else {
            view
                ?.findViewById<ContentLoadingProgressBar>(ViewIds.id.PB)
                ?.alpha = 0.0F
            view
                ?.findViewById<ContentLoadingProgressBar>(ViewIds.id.PB)
                ?.hide()
        }
        view
            ?.findViewById<RelativeLayout>(ViewIds.id.RL)
            ?.setVisible(newState == State.NOT_EMPTY)
        view
            ?.findViewById<LinearLayoutCompat>(ViewIds.id.LL)
            ?.setVisible(newState == State.EMPTY)
        // The button's click listener is set again each time EMPTY is entered; setting it replaces
        // the previous one.
        if (newState == State.EMPTY) {
            view
                ?.findViewById<AppCompatButton>(ViewIds.id.BT)
                ?.setOnClickListener { onEmptyButtonClicked(it) }
        }
        state = newState
    }

    private fun onEmptyButtonClicked(v: View) {
        openCreateAlbum()
    }

    private val refreshEnabled = true
    private var scrollable = false
    private val layoutRes = R.layout.fragment_albums
    private var layoutManager: GridLayoutManager? = null

    /**
     * Falls back to 2 when activity is null, because a null configuration never equals the
     * landscape constant. The same count drives both the grid and the item image size.
     */
    private fun computeSpanCount(): Int {
        val config = activity?.resources?.configuration
        return if (config?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            4
        } else {
            2
        }
    }

    /**
     * Example: bottom nav height 56, app bar height 64, appBarOffset 0 and currentOffset 0 give
     * -120; after the app bar reports verticalOffset -64 the sum drops to 56 and the result
     * becomes -56.
     */
    private fun computeFabTranslation(): Float {
        return -((getBottomNavHeight() + getAppBarHeight() + appBarOffset).toFloat() - bottomNavBehavior!!.currentOffset)
    }

    /**
     * Ignores its offset argument and rereads the behavior's currentOffset through
     * computeFabTranslation. It is kept in a field so the same instance can be removed in
     * onDestroyView.
     */
    private val bottomNavOffsetListener = { offset: Float ->
        view?.findViewById<FloatingActionButton>(ViewIds.id.FAB)?.translationY = computeFabTranslation()
    }

    /**
     * Latest verticalOffset from the AppBarLayout, which is 0 when fully expanded and negative as
     * it collapses; action mode scrolls by its negation.
     */
    private var appBarOffset = 0

    override fun onOffsetChanged(layout: AppBarLayout?, verticalOffset: Int) {
        appBarOffset = verticalOffset
        view?.findViewById<FloatingActionButton>(ViewIds.id.FAB)?.translationY = computeFabTranslation()
    }

    /**
     * Albums are reloaded on every resume through readProgressDialog.
     */
    override fun onResume() {
        super.onResume()
        readProgressDialog()
    }

    /**
     * The adapter is created on first use and lives as long as the fragment, not the view, so it
     * keeps its items across view recreation.
     */
    private val adapterLazy = lazy { AlbumsAdapter() }
    private val albumsAdapter by adapterLazy
    private var interactionController: ItemInteractionController? = null
    /**
     * Holds the exact lambda given to the adapter so onDestroyView can remove it.
     */
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null

    override fun onViewReady(rootView: View, savedInstanceState: Bundle?) {
        appBarLayout?.addOnOffsetChangedListener(this)
        bottomNavBehavior?.addOffsetListener(bottomNavOffsetListener)
        view?.findViewById<FloatingActionButton>(ViewIds.id.FAB)?.translationY =
            computeFabTranslation()
        view?.findViewById<RecyclerView>(ViewIds.id.RV)?.isMotionEventSplittingEnabled =
            false
        // Because the adapter outlives the view, a recreated view with items already loaded skips
        // the loading state.
        updateState(if (albumsAdapter.itemCount > 0) State.NOT_EMPTY else State.LOADING)
        setupLayoutManager(view?.findViewById(ViewIds.id.RV))

        interactionController = ItemInteractionController(object :
            ItemInteractionController.SelectionListener {
            override fun onItemClick(itemView: View?, position: Int, item: Any?, id: Any?) {
                openAlbum(item as AlbumItem)
            }

            override fun onItemSelectionChanged(
                selected: Boolean,
                itemView: View?,
                position: Int,
                item: Any?,
                id: Any?
            ) {
                // Selection callbacks outside action mode, or with a negative position, are
                // ignored; selections are stored by their id string.
                if (!isActionModeActive || position < 0) {
                    return
                }
                if (selected) {
                    selectedAlbumItems[id as String] = item as AlbumItem
                } else {
                    selectedAlbumItems.remove(id as String)
                }
                updateSelectionCount(interactionController!!.getSelectedCount())
                // The tertiary action shows only when exactly one album is selected, matching
                // deleteFirstSelectedAlbum; the secondary action gets a 16 dp end margin only
                // while the tertiary one is hidden.
                view?.findViewById<View>(ViewIds.id.ACT_TERTIARY)
                    .setVisible(interactionController!!.getSelectedCount() == 1)
                with(view?.findViewById<AppCompatImageView>(ViewIds.id.ACT_SECONDARY)?.layoutParams as LinearLayoutCompat.LayoutParams) {
                    marginEnd =
                        if (!view?.findViewById<View>(ViewIds.id.ACT_TERTIARY)
                                .isVisible
                        ) 16.dpToPx(

                        ) else 0
                    // Assigning the layout params back makes the margin change take effect.
                    view?.findViewById<AppCompatImageView>(ViewIds.id.ACT_SECONDARY)?.layoutParams =
                        this
                }
            }

            // Entering multiple choice hides the FAB at once; leaving it shows the FAB later,
            // posted to bottomNavView, and only if that view exists. Selections are cleared in
            // both directions before the action mode is switched.
            override fun onMultipleChoiceChanged(multiple: Boolean) {
                if (multiple) {
                    view?.findViewById<FloatingActionButton>(ViewIds.id.FAB)
                        ?.setVisible(false)
                } else {
                    bottomNavView?.post {
                        view?.findViewById<FloatingActionButton>(ViewIds.id.FAB)
                            ?.setVisible(true)
                    }
                }
                selectedAlbumItems.clear()
                setActionMode(multiple)
            }
        }, albumsAdapter, true)
        albumsAdapter.setInteractionController(interactionController)
        view?.findViewById<RecyclerView>(ViewIds.id.RV)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(ViewIds.id.RV)?.adapter = albumsAdapter
        view?.findViewById<FloatingActionButton>(ViewIds.id.FAB)?.setOnClickListener {
            onFabClicked(
                it
            )
        }
        view?.findViewById<AppCompatImageView>(ViewIds.id.ACT_SECONDARY)?.setOnClickListener {
            onSecondaryActionClicked(
                it
            )
        }
        view?.findViewById<AppCompatImageView>(ViewIds.id.ACT_TERTIARY)?.setOnClickListener {
            onTertiaryActionClicked(
                it
            )
        }
        // A NotLoading refresh counts only after the collector has submitted data, so a NotLoading
        // state reported before the first PagingData does not end loading. With items present the
        // grid is shown; with none, checkEmptyState decides.
        val listener: (CombinedLoadStates) -> Unit = {
            logInfo(TAG, "size = ${albumsAdapter.itemCount} albumsDataSubmitted = $dataSubmitted state = $it")
            if (it.refresh is LoadState.NotLoading && dataSubmitted) {
                loadingDone = true
                if (albumsAdapter.itemCount > 0) updateState(State.NOT_EMPTY)
                else checkEmptyState()
                downloadSelectedPhotos()
            }
            if (it.refresh is LoadState.Error) {
                logError(TAG, "error loading albums: ${(it.refresh as LoadState.Error).error.localizedMessage}")
                updateState(State.ERROR)
                // The progress bar is hidden once more through setVisible after updateState has
                // already called hide on it.
                view?.findViewById<ContentLoadingProgressBar>(ViewIds.id.PB)
                    ?.setVisible(false)
            }
        }
        loadStateListener = listener
        albumsAdapter.addLoadStateListener(listener)

        // Collection stops whenever the view drops below STARTED and restarts when it is STARTED
        // again. collectLatest cancels a running submitData when newer PagingData arrives, and
        // dataSubmitted is set before each submission.
        val pagingFlow = rootVM.albumsFlow
        val pagingOwner = viewLifecycleOwner
        pagingOwner.lifecycleScope.launch {
            pagingOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                pagingFlow.collectLatest {
                    dataSubmitted = true
                    albumsAdapter.submitData(it)
                }
            }
        }

        // Only a true emission for the matching instance type ends the refresh; false emissions
        // and the other type's flag are ignored.
        val personalFlow = PhotosHelper.personalUploadingFlow0
        val personalOwner = viewLifecycleOwner
        personalOwner.lifecycleScope.launch {
            personalOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                personalFlow.collectLatest {
                    if (it && instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
                        onRefreshFinished()
                    }
                }
            }
        }

        val familyFlow = PhotosHelper.familyUploadingFlow0
        val familyOwner = viewLifecycleOwner
        familyOwner.lifecycleScope.launch {
            familyOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                familyFlow.collectLatest {
                    if (it && instanceType == PhotosHelper.PhotosInstanceType.FAMILY) {
                        onRefreshFinished()
                    }
                }
            }
        }
    }

    private fun onFabClicked(v: View) {
        openCreateAlbum()
    }

    private fun onSecondaryActionClicked(v: View) {
        showAlbumsSheet()
    }

    private fun onTertiaryActionClicked(v: View) {
        deleteFirstSelectedAlbum()
    }

    /**
     * Does nothing unless the adapter is empty, data was submitted and an upload is running for
     * this instance type; && binds tighter than ||, so each type is paired with its own flag. The
     * first pass with loadingDone false waits 500 ms, sets the flag and calls itself again, and
     * that second pass sets EMPTY.
     */
    private fun checkEmptyState() {
        if (albumsAdapter.itemCount == 0 && dataSubmitted) {
            if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL &&
                PhotosHelper.isPersonalUploading ||
                instanceType == PhotosHelper.PhotosInstanceType.FAMILY &&
                PhotosHelper.isFamilyUploading
            ) {
                lifecycleScope.launchWhenCreated {
                    if (loadingDone) {
                        updateState(State.EMPTY)
                    } else {
                        delay(500)
                        loadingDone = true
                        checkEmptyState()
                    }
                }
            }
        }
    }

    override fun readProgressDialog() {
        super.readProgressDialog()
        // The completion callback routes through onRefreshFinished, which stops the swipe refresh
        // and rechecks the empty state.
        PhotosHelper.reloadAlbums(albums) { onRefreshFinished() }
    }

    /**
     * Rebuilds the grid so a rotation switches between 2 and 4 columns and resizes item images to
     * match.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupLayoutManager(view?.findViewById(ViewIds.id.RV))
    }

    /**
     * Cleared with loadingDone when the view is destroyed, so a new view waits for its own first
     * submission.
     */
    @Volatile
    private var dataSubmitted = false
    private var loadingDone = false

    override fun onDestroyView() {
        dataSubmitted = false
        loadingDone = false
        appBarLayout?.removeOnOffsetChangedListener(this)
        bottomNavBehavior?.removeOffsetListener(bottomNavOffsetListener)
        // The adapter survives the view, so without removing the listener each view creation would
        // add another one to the same adapter.
        loadStateListener?.let { albumsAdapter.removeLoadStateListener(it) }
        loadStateListener = null
        layoutManager = null
        super.onDestroyView()
    }

    /**
     * The album travels in the bundle under "album_item"; every instance type other than PERSONAL
     * logs the family cloud event.
     */
    private fun openAlbum(item: AlbumItem) {
        findNavController().navigate(
            R.id.fragment_open_album,
            bundleOf(Pair("album_item", item))
        )
        if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            ItemListAnalytics.logEvent("photos_album_click", null)
        } else {
            ItemListAnalytics.logEvent("familycloud_album_click", null)
        }
    }

    private fun openCreateAlbum() {
        findNavController().navigate(R.id.fragment_create_album)
    }

    /**
     * Runs after each finished refresh once readyToShow is true: with albums shown it posts the
     * nested-scroll check to the RecyclerView's queue, otherwise it shows the navigation controls
     * over 250 ms.
     */
    fun downloadSelectedPhotos() {
        if (readyToShow) {
            if (state == State.NOT_EMPTY) {
                view?.findViewById<RecyclerView>(ViewIds.id.RV)?.post { adjustNestedScrolling() }
            } else showNavControls(true, 250L)
        }
    }

    /**
     * Nested scrolling stays on only when content is taller than the space left between the app
     * bar and bottom nav. Example: content 900, nav content 1600, app bar 150 and bottom nav 150
     * leave 1300, so nested scrolling is disabled and the controls are shown. A content height of
     * 0 changes nothing.
     */
    private fun adjustNestedScrolling() {
        val rvContentHeight = view?.findViewById<RecyclerView>(ViewIds.id.RV)?.computeVerticalScrollRange() ?: 0
        if (rvContentHeight > 0) {
            val needsNestedScroll =
                rvContentHeight > getNavContentHeight() - getAppBarHeight() - getBottomNavHeight()
            view?.findViewById<RecyclerView>(ViewIds.id.RV)?.isNestedScrollingEnabled =
                needsNestedScroll
            if (!needsNestedScroll)
                showNavControls(true, 250L)
        }
    }

    /**
     * A fresh GridLayoutManager is stored in the field because onActionModeStarted reads the last
     * visible position from it.
     */
    private fun setupLayoutManager(recyclerView: RecyclerView?) {

        albumsAdapter.setImageSize(
            PhotosHelper.computePhotoItemSize(
                computeSpanCount()
            )
        )
        layoutManager = GridLayoutManager(requireContext(), computeSpanCount())
        recyclerView?.layoutManager = layoutManager
    }

    private fun onRefreshFinished() {
        // launchWhenCreated defers the work until the lifecycle is at least CREATED.
        lifecycleScope.launchWhenCreated {
            view?.findViewById<SwipeRefreshLayout>(ViewIds.id.SRL)?.isRefreshing = false
            checkEmptyState()
        }
    }

    /**
     * With nested scrolling on, the bottom nav shown and the last item visible, the list scrolls
     * by the app bar height once the next draw is prepared so that item stays in view; otherwise
     * it scrolls by the negated offset, so an offset of -64 gives scrollBy(0, 64). The
     * LinearLayoutCompat is then shown, shifted down by the app bar height.
     */
    override fun onActionModeStarted() {
        super.onActionModeStarted()
        view?.findViewById<RecyclerView>(ViewIds.id.RV)?.apply {
            if (isNestedScrollingEnabled) {
                val lastVisibleItemPos = this@AlbumsFragment.layoutManager?.findLastVisibleItemPosition()
                val isBnHidden = bottomNavBehavior!!.isBottomNavHidden()
                // scroll the last item into view if it is bottom of the screen
                if (!isBnHidden && lastVisibleItemPos != null && lastVisibleItemPos == adapter!!.itemCount - 1) {
                    doOnPreDraw { scrollBy(0, getAppBarHeight()) }
                } else {
                    scrollBy(0, -appBarOffset)
                }
            }
        }
        view?.findViewById<LinearLayoutCompat>(ViewIds.id.AB)?.apply {
            setVisible(true)
            translationY = getAppBarHeight().toFloat()
        }
    }

    override fun onActionModeClosed() {
        super.onActionModeClosed()
        view?.findViewById<LinearLayoutCompat>(ViewIds.id.AB)?.setVisible(false)
        // Scrolls by the negated app bar offset as when the action mode started, then turns
        // multiple choice mode off in the controller.
        view?.findViewById<RecyclerView>(ViewIds.id.RV)?.scrollBy(0, -appBarOffset)
        interactionController?.setMultipleChoiceMode(false)
    }
}
