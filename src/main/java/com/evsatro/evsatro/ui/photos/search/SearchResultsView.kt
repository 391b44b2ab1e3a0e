/*
 * Shows photo and album search results, switching between a loading indicator, the results and an
 * empty view through the state property. The host fragment must be attached with setFragment
 * before most calls, because nearly every method reads it. Timeline data goes through
 * setTimelineData into a paging adapter whose load-state listener sets the state, refreshes nested
 * scrolling and reloads year sections when the item count changed. Album data goes through
 * setAlbumsData into an adapter rebuilt by applyResultsType. Year sections are turned into row
 * counts per year, which place year labels beside the fast scroller while it is dragged. Two
 * ItemInteractionControllers, one for photos and one for albums, keep multiple choice exclusive
 * between the lists and push selections into the fragment.
 */
package com.evsatro.evsatro.ui.photos.search

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.paging.PagingData
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.photos.albums.AlbumsAdapter
import com.evsatro.evsatro.ui.photos.preview.PreviewFragmentArgs
import com.evsatro.evsatro.ui.photos.timeline.HeaderItemDecoration
import com.evsatro.evsatro.ui.photos.timeline.PositionOffset
import com.evsatro.evsatro.ui.photos.timeline.SquareItemDecoration
import com.evsatro.evsatro.ui.photos.timeline.StickyRecyclerView
import com.evsatro.evsatro.ui.photos.timeline.TimelineAdapter
import com.evsatro.evsatro.ui.photos.utils.GridSpanController
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.photos.utils.TimelineType
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.fastscroll.FastScroller
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.tool.logError
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.YearSectionInfo
import com.vestel.cloud.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.Calendar
import kotlin.LazyThreadSafetyMode
import kotlin.math.absoluteValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SearchResultsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    companion object {  }

    /**
     * Shared by the year computation, which runs on a background dispatcher; the mutex in
     * computeYearsInfo keeps two runs from using it at once.
     */
    private val calendar by lazy(LazyThreadSafetyMode.NONE) { Calendar.getInstance() }

    /**
     * Chosen by the timeline load listener when a refresh ends with no items during a sync: true
     * gives EMPTY, false keeps LOADING. A successful load sets it back to true.
     */
    var canShowEmptyState = true

    /**
     * The setter changes visibility only when the value differs from the current one, so exactly
     * one of the indicator, content and empty views is shown at a time; entering NOT_EMPTY also
     * jumps the grid to the top.
     */
    var state: State = State.LOADING
        set(value) {
            logInfo("SearchResultsView", "set state = $value")
            if (field != value) {
                updateIndicator?.setVisible(value == State.LOADING)
                searchContent?.setVisible(value == State.NOT_EMPTY)
                searchEmpty?.setVisible(value == State.EMPTY)

                if (value == State.NOT_EMPTY) {
                    gridLayoutManager?.scrollToPosition(0)
                }
                field = value
            }
        }

    /**
     * One entry per year: position holds the year and offset holds the number of grid rows it
     * spans. Rebuilt by computeYearsInfo and read by layoutYearLabels.
     */
    private val yearsInfo by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<PositionOffset>() }
    private val yearItemHeight by lazy(LazyThreadSafetyMode.NONE) { 24.dpToPx() }
    private val yearsLayoutTopMargin by lazy(LazyThreadSafetyMode.NONE) { 35.dpToPx() }

    private val timelineAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TimelineAdapter().apply {
            // PREVENT_WHEN_EMPTY holds off restoring the saved scroll position until the adapter
            // has items.
            stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        }
    }

    //region Views
    private var photosTxt:View? = null
    private var albumsTxt: View? = null
    private var timelineRv: StickyRecyclerView? = null
    private var albumsResultsRv: RecyclerView? = null
    private var yearsLayout: FrameLayout? = null
    private var updateIndicator: ContentLoadingProgressBar? = null
    private var searchContent: View? = null
    private var searchEmpty: View? = null
    private var photosActionBtns: View? = null
    private var actionBtnMore: View? = null
    private var actionBtnShare: View? = null
    //endregion

    private var fragment: PhotosHomeFragment? = null
    private var photosItemController: ItemInteractionController? = null
    var albumsAdapter: AlbumsAdapter? = null
        private set
    private var gridLayoutManager: GridLayoutManager? = null
    private var spanHelper: GridSpanController? = null

    /**
     * Set when data is submitted and cleared by show and clearResults; the load-state listeners
     * only react while their flag is set, so loads from earlier submissions don't change the
     * state.
     */
    private var awaitingTimeline = false
    private var awaitingAlbums = false

    /**
     * Latest year sections from the fragment's stream; they feed the row counts in
     * computeYearsInfo.
     */
    private var yearSections: List<YearSectionInfo>? = null
    private var yearsDisposable: Disposable? = null
    /**
     * Sum of the rows of all years; the divisor when year offsets are scaled to the fast scroller
     * height.
     */
    private var yearsTotal: Float = 0f

    /**
     * While the fast scroller is dragged, touches on the grid are disabled and year labels are
     * shown; when the drag stops, touch comes back and the labels are removed.
     */
    private val fastScrollListener = object : FastScroller.FastScrollerListener {
        override fun onFastScrollStart(fastScroller: FastScroller) {
            fastScrolling = true
            timelineRv!!.isEnabled = false
            layoutYearLabels()
        }

        override fun onFastScrollStop(fastScroller: FastScroller) {
            fastScrolling = false
            timelineRv!!.isEnabled = true
            yearsLayout?.removeAllViews()
        }
    }

    init {
        // Inflates the layout with this view as its parent, so the lookups below search the
        // inflated hierarchy.
        val view = FrameLayout.inflate(context, R.layout.photos_search_layout, this)

        albumsTxt = view.findViewById(R.id.albums_txt)
        photosTxt = view.findViewById(R.id.photos_txt)
        timelineRv = view.findViewById(R.id.timeline_rv)
        albumsResultsRv = view.findViewById(R.id.albums_results_rv)
        yearsLayout = view.findViewById(R.id.years_layout)
        updateIndicator = view.findViewById(R.id.update_indicator)
        searchContent = view.findViewById(R.id.search_content)
        searchEmpty = view.findViewById(R.id.search_empty)
        photosActionBtns = view.findViewById(R.id.photos_action_btns)
        actionBtnMore = view.findViewById(R.id.action_btn_more)
        actionBtnShare = view.findViewById(R.id.action_btn_share)


        actionBtnMore!!.setOnClickListener { onMoreClick(it) }
        actionBtnShare!!.setOnClickListener { onShareClick(it) }

        // With splitting off, touch events are not split across child views, so two fingers can't
        // act on two items at the same time.
        timelineRv!!.isMotionEventSplittingEnabled = false
        albumsResultsRv!!.isMotionEventSplittingEnabled = false

        // The controller calls setupSpanSize with the new count each time it changes the span
        // count, which keeps the layout manager, adapter and year rows in step.
        spanHelper = GridSpanController(context, timelineRv!!, ) { setupSpanSize(it) }
        spanHelper!!.setEnabled(true)
        spanHelper!!.setShouldPersist(true)

        // The initial span count comes from the controller; setupSpanSize below then installs the
        // span lookup for it.
        gridLayoutManager = GridLayoutManager(context,spanHelper!!.spanCount)
        timelineRv!!.layoutManager = gridLayoutManager
        timelineRv!!.adapter = timelineAdapter
        timelineRv!!.addItemDecoration(HeaderItemDecoration(timelineAdapter))
        timelineRv!!.addItemDecoration(SquareItemDecoration())
        // No item animator, so changes to the paged data show without animation.
        timelineRv!!.itemAnimator = null
        timelineRv!!.setFastScrollListener(fastScrollListener)
        setupSpanSize(gridLayoutManager!!.spanCount)

        // Keeps nested scrolling in step with the data. notifyDataSetChanged reaches observers
        // through onChanged, which is not overridden here, so the call in onItemRangeChanged
        // doesn't trigger itself again.
        timelineAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                super.onItemRangeChanged(positionStart, itemCount)
                timelineAdapter.notifyDataSetChanged()
                refreshTimeline()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                refreshTimeline()
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount)
                refreshTimeline()
            }

            // Insertions only refresh the grid's own nested scrolling and skip the view-level
            // check done by refreshTimeline.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                timelineRv?.refreshNestedScrolling()
            }
        })
        photosItemController =
            ItemInteractionController(object : ItemInteractionController.SelectionListener {
                // Logs a list-view event named for the fragment's instance type before the type
                // check, so a click on a non-photo item is logged but doesn't navigate. A photo
                // opens the preview with its position and a timeline type: FILTERED for filtered
                // results, SEARCH for everything else.
                override fun onItemClick(view: View?, position: Int, item: Any?, id: Any?) {
                    if(fragment!!.instanceType == PhotosHelper.PhotosInstanceType.PERSONAL){
                        ItemListAnalytics.logViewItemList("photos_gallery_view", null)
                    } else {
                        ItemListAnalytics.logViewItemList("familycloud_gallery_view", null)
                    }

                    val photoItem = item as? PhotoItem ?: return
                    val resultType = fragment!!.rootVM.searchResultsType.value
                    val timelineType = if (resultType == SearchResultsType.FILTERED_TIMELINE)
                        TimelineType.FILTERED else TimelineType.SEARCH
                    fragment!!.findNavController()
                        .navigate(
                            R.id.fragment_preview,
                            PreviewFragmentArgs(
                                null,
                                photoItem,
                                position,
                                timelineType
                            ).toBundle()
                        )
                }

                override fun onItemSelectionChanged(
                    selected: Boolean, view: View?, position: Int, item: Any?, id: Any?
                ) {
                    // Callbacks with a negative position or a null id are ignored. Otherwise the
                    // fragment's selection map, keyed by id, gains or loses the photo and the
                    // count shown is refreshed.
                    if (position >= 0 && id != null) {
                        if (selected) fragment!!.selectedPhotoItems[id] = item as PhotoItem
                        else fragment!!.selectedPhotoItems.remove(id)
                        setSelectionText(fragment!!.selectedPhotoItems.size)
                    }
                }

                // If the albums list is already in multiple choice, a request for photo multiple
                // choice turns the albums mode off and nothing else changes. Otherwise entering
                // the mode clears any earlier photo selection, and the share button and the
                // fragment's action mode follow the mode.
                override fun onMultipleChoiceChanged(multipleChoice: Boolean) {
                    if (albumsItemController?.isMultipleChoice() == true) {
                        if (multipleChoice)
                            albumsItemController?.setMultipleChoiceMode(false)
                    } else {
                        timelineAdapter.showDates = true

                        if (multipleChoice)
                            fragment!!.selectedPhotoItems.clear()
                        actionBtnShare.setVisible(multipleChoice)
                        fragment!!.setActionMode(multipleChoice)
                    }
                }

            }, timelineAdapter, true)
        timelineAdapter.interactionController = photosItemController
        // In multiple choice, a click on an item loads every photo in that item's month range,
        // takes the first emission on the main thread and hands it to collectSelection to toggle
        // the whole month. Failures are reported through onOperationFailed.
        timelineAdapter.onItemClickListener = { item ->
            if (photosItemController!!.isMultipleChoice() && item != null) {
                fragment!!.timeline.getPhotoItemsInRange(with(PhotosHelper) { item.monthRange })
                    .observeOn(AndroidSchedulers.mainThread())
                    .firstOrError()
                    .subscribeBy(onError = {
                        App.getInstance().onOperationFailed(it, "getSectionPhotosObservable", it.message)
                    }) { collectSelection(it) }
            }
        }
        // NOT_EMPTY only if the adapter already holds items, otherwise LOADING.
        state = if (timelineAdapter.itemCount > 0) State.NOT_EMPTY else State.LOADING
    }

    /**
     * Example: a month with photos 1, 2 and 3 where only 1 and 2 are selected gives selected =
     * true, so all three go into the map; with all three already selected, all three are removed.
     * The controller is then told the same ids so the grid matches the map.
     */
    private fun collectSelection(list: List<PhotoItem>) {
        // select the whole section unless every photo of it is already selected
        val selected = list.any { !fragment!!.selectedPhotoItems.containsKey(it.id) }
        // Collects the ids of every photo in the section for setSelectionListOf.
        val listIds = ArrayList<Long>(list.size - 1)
        list.forEach {
            listIds.add(it.id)
            if (selected) fragment!!.selectedPhotoItems[it.id] = it
            else fragment!!.selectedPhotoItems.remove(it.id)
        }
        setSelectionListOf(selected, listIds)
    }

    private var albumsItemController: ItemInteractionController? = null

    private var fastScrolling = false

    /**
     * Photo multiple choice is checked first, so the photo sheet wins if both lists claimed the
     * mode; nothing happens when neither list is in multiple choice.
     */
    private fun onMoreClick(v: View) {
        if (photosItemController!!.isMultipleChoice())
            fragment!!.showPhotosSheet()
        else if (albumsItemController!!.isMultipleChoice()) {
            fragment!!.showAlbumsSheet()
        }
    }

    /**
     * Like onMoreClick, this checks the photos first: photo multiple choice runs the fragment's
     * removePhotosFromAlbum and album multiple choice runs deleteFirstSelectedAlbum.
     */
    private fun onShareClick(v: View) {
        if (photosItemController!!.isMultipleChoice())
            fragment!!.removePhotosFromAlbum()
        else if (albumsItemController!!.isMultipleChoice()) {
            fragment!!.deleteFirstSelectedAlbum()
        }
    }

    private fun setSelectionText(size: Int) {
        fragment!!.updateSelectionCount(size)
    }

    /**
     * Does nothing for an empty list or outside photo multiple choice. The count comes from the
     * fragment's map, which collectSelection has already updated.
     */
    private fun setSelectionListOf(selected: Boolean, list: List<Any>) {
        if (list.isNotEmpty() && photosItemController!!.isMultipleChoice()) {
            photosItemController!!.setItemsSelected(selected, list)
            setSelectionText(fragment!!.selectedPhotoItems.size)
        }
    }

    /**
     * Moves the visible list by the given offset, but only while its nested scrolling is enabled.
     * If the bottom navigation is hidden and the last item is visible, the list instead scrolls
     * forward by the app bar height after the next layout pass, so the end stays reachable.
     * Timeline modes also reset the fast scroller's bottom offset and the bottom padding. In every
     * mode the action buttons are then shown, shifted down by the app bar height.
     */
    fun refreshScroll(offset: Int) {
        if (fragment!!.rootVM.searchResultsType.value == SearchResultsType.SEARCH_ALBUMS) {
            val rv = albumsResultsRv
            if (rv!!.isNestedScrollingEnabled) {
                val lastVisiblePosition = (rv.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                if (fragment!!.bottomNavBehavior!!.isBottomNavHidden()) {
                    if (lastVisiblePosition == albumsAdapter!!.itemCount - 1) {
                        // Waiting for pre-draw lets the scroll run after layout has updated the
                        // list's measurements.
                        rv.doOnPreDraw {
                            rv.scrollBy(0, fragment!!.getAppBarHeight())
                        }
                    } else
                        rv.scrollBy(0, -offset)
                } else
                    rv.scrollBy(0, -offset)
            }
        } else if (fragment!!.rootVM.searchResultsType.value == SearchResultsType.SEARCH_TIMELINE ||
            fragment!!.rootVM.searchResultsType.value == SearchResultsType.FILTERED_TIMELINE
        ) {
            timelineRv?.let {
                it.getFastScroller()?.bottomOffset = 0f
                it.setPadding(0, 0, 0, 0)
                if (it.isNestedScrollingEnabled) {
                    val lastVisiblePosition = gridLayoutManager?.findLastVisibleItemPosition()
                    if (fragment!!.bottomNavBehavior!!.isBottomNavHidden()) {
                        if (lastVisiblePosition == it.adapter!!.itemCount - 1) {
                            it.doOnPreDraw {
                                it.scrollBy(0, fragment!!.getAppBarHeight())
                            }
                        } else
                            it.scrollBy(0, -offset)
                    } else
                        it.scrollBy(0, -offset)
                }
            }
        } else {
            timelineRv!!.getFastScroller()?.bottomOffset = 0f
            timelineRv!!.setPadding(0, 0, 0, 0)
        }


        photosActionBtns?.let {
            it.setVisible(true)
            it.translationY = fragment!!.getAppBarHeight().toFloat()
        }
    }

    /**
     * Ends multiple choice in both lists, hides the action buttons, moves the album results back
     * by the fragment's search scroll offset and checks again whether nested scrolling is needed.
     */
    fun clearSelection() {
        photosActionBtns.setVisible(false)
        photosItemController!!.setMultipleChoiceMode(false)
        albumsItemController?.setMultipleChoiceMode(false)
        albumsResultsRv?.scrollBy(0, -fragment!!.getSearchScrollOffset())
        refreshNestedScrolling()
    }

    /**
     * Must run before show, setTimelineData and the other fragment-dependent calls. The
     * results-type observer is tied to the fragment's view lifecycle, and it rebuilds the album
     * list on each change of type.
     */
    fun setFragment(fragment: PhotosHomeFragment) {
        this.fragment = fragment
        fragment.rootVM.searchResultsType.observe(fragment.viewLifecycleOwner) {
            applyResultsType(it)
        }
        timelineAdapter.addLoadStateListener {
            // Reacts only to a finished refresh of data submitted through setTimelineData. In the
            // combined timeline and albums mode, NOT_EMPTY waits until the albums have loaded too,
            // and whichever load finishes second switches the state.
            if (it.refresh is LoadState.NotLoading && awaitingTimeline) {
                logInfo("SearchResultsView", "timelineAdapter.itemCount = ${timelineAdapter.itemCount}")
                if (timelineAdapter.itemCount > 0) {
                    timelineLoaded = true
                    if (state != State.NOT_EMPTY) {
                        if (fragment.rootVM
                                .searchResultsType.value == SearchResultsType.SEARCH_TIMELINE_ALBUMS
                        ) {
                            if (albumsLoaded) state = State.NOT_EMPTY
                        } else state = State.NOT_EMPTY
                    }
                    canShowEmptyState = true
                    refreshNestedScrolling()

                    // Year sections are fetched again only when the item count differs from the
                    // count saved before the submit, for example 0 before and 120 after.
                    if (timelineAdapter.itemCount != timelineCount)
                        observeYearSections()
                } else if (fragment.instanceType == PhotosHelper.PhotosInstanceType.PERSONAL && PhotosHelper.isPersonalSyncing ||
                    fragment.instanceType == PhotosHelper.PhotosInstanceType.FAMILY && PhotosHelper.isFamilySyncing) {
                    state = if (canShowEmptyState) State.EMPTY else State.LOADING
                }
            }

            if (it.refresh is LoadState.Error) {
                logError("SearchResultsView", "error loading timeline: ${(it.refresh as LoadState.Error).error.localizedMessage}")
            }
        }
    }

    /**
     * Builds a new AlbumsAdapter and a new album interaction controller for the two modes that
     * show albums. Combined mode uses a horizontal row 205 dp high with no side margins;
     * albums-only mode uses a two-column grid with side margins and wrap-content height. In the
     * other modes the album list is hidden and its adapter is left as it was.
     */
    private fun applyResultsType(type: SearchResultsType?) {
        logInfo("SearchResultsView", "type = $type")
        photosTxt.setVisible(type == SearchResultsType.SEARCH_TIMELINE_ALBUMS)
        albumsTxt.setVisible(type == SearchResultsType.SEARCH_TIMELINE_ALBUMS)
        timelineRv.setVisible(type != SearchResultsType.SEARCH_ALBUMS)
        if (type == SearchResultsType.SEARCH_TIMELINE_ALBUMS) {
            albumsAdapter = AlbumsAdapter(0.4f).apply {
                stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
            }
            albumsAdapter!!.setImageSize(PhotosHelper.computePhotoItemSize(2))
            albumsResultsRv!!.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            albumsResultsRv!!.adapter = albumsAdapter
            val params = albumsResultsRv!!.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = 0
            params.marginEnd = 0
            params.height = 205.dpToPx()
            albumsResultsRv!!.layoutParams = params
        } else if (type == SearchResultsType.SEARCH_ALBUMS) {
            albumsAdapter = AlbumsAdapter().apply {
                stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
            }
            albumsAdapter!!.setImageSize(PhotosHelper.computePhotoItemSize(2))
            albumsResultsRv!!.layoutManager = GridLayoutManager(context, 2)
            albumsResultsRv!!.adapter = albumsAdapter
            val params = albumsResultsRv!!.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = App.getInstance().resources
                .getDimensionPixelSize(R.dimen.albums_item_space_horizontal)
            params.marginEnd = params.marginStart
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            albumsResultsRv!!.layoutParams = params
        }
        albumsResultsRv.setVisible(
            type == SearchResultsType.SEARCH_TIMELINE_ALBUMS || type == SearchResultsType.SEARCH_ALBUMS
        )
        if (type == SearchResultsType.SEARCH_TIMELINE_ALBUMS || type == SearchResultsType.SEARCH_ALBUMS) {
            val listener = object : ItemInteractionController.SelectionListener {
                // Opens the album screen, passing the clicked AlbumItem under the key
                // "album_item".
                override fun onItemClick(view: View?, position: Int, item: Any?, id: Any?) {
                    fragment!!.findNavController()
                        .navigate(R.id.fragment_open_album, bundleOf("album_item" to item as AlbumItem))
                }

                override fun onItemSelectionChanged(
                    selected: Boolean, view: View?, position: Int, item: Any?, id: Any?
                ) {
                    // Selections count only while the fragment's action mode is active. The album
                    // is cached by its String id, the share button is shown only when exactly one
                    // album is selected, and the more button gets a 16 dp end margin whenever
                    // share is hidden.
                    if (fragment!!.isActionModeActive && position >= 0) {
                        if (selected) fragment!!.rootVM.albumCache[id as String] = item as AlbumItem
                        else fragment!!.rootVM.albumCache.remove(id as String)
                        setSelectionText(albumsItemController!!.getSelectedCount())
                        actionBtnShare.setVisible(albumsItemController!!.getSelectedCount() == 1)
                        val params = actionBtnMore!!.layoutParams as LinearLayoutCompat.LayoutParams
                        params.marginEnd = if (!actionBtnShare.isVisible) 16.dpToPx() else 0
                        actionBtnMore!!.layoutParams = params
                    }
                }

                // Mirrors the photo controller: if photos are not in multiple choice, the album
                // cache is cleared and action mode follows this mode; if they are, entering album
                // multiple choice turns the photo mode off instead.
                override fun onMultipleChoiceChanged(multipleChoice: Boolean) {
                    if (!photosItemController!!.isMultipleChoice()) {
                        fragment!!.rootVM.albumCache.clear()
                        fragment!!.setActionMode(multipleChoice)
                    } else if (multipleChoice) {
                        photosItemController!!.setMultipleChoiceMode(false)
                    }
                }
            }
            albumsItemController = ItemInteractionController(listener, albumsAdapter!!, true)
            albumsAdapter!!.setInteractionController(albumsItemController)
        }
    }

    /**
     * Timeline item count saved just before the latest submit; the load listener compares against
     * it to decide whether year sections must be fetched again.
     */
    private var timelineCount = 0

    /**
     * Drops the references to the fragment and helpers and disposes the year-section subscription.
     * Methods that read fragment with !! throw after this until setFragment is called again.
     */
    fun release() {
        fragment = null
        spanHelper = null
        photosItemController = null
        gridLayoutManager = null
        yearsDisposable?.dispose()
    }

    /**
     * Clears both awaiting flags so that loads from earlier submissions are ignored; check throws
     * IllegalStateException when no fragment is attached.
     */
    fun show() {
        logInfo("SearchResultsView", "SHOW SEARCH RESULTS")
        awaitingTimeline = false
        awaitingAlbums = false
        check(fragment != null)
        setVisible(true)
        state = state
    }

    /**
     * Hides the view and resets the load flags, year data and labels. The album adapter is set to
     * null, so setAlbumsData returns early until applyResultsType creates a new one. The fragment
     * must still be attached, because the selected photos are cleared last.
     */
    fun clearResults() {
        awaitingTimeline = false
        awaitingAlbums = false
        setVisible(false)
        albumsAdapter = null
        timelineLoaded = false
        albumsLoaded = false
        yearSections = null
        yearsInfo.clear()
        yearsLayout?.removeAllViews()

        state = State.LOADING
        fragment!!.selectedPhotoItems.clear()
    }

    /**
     * The fast scroller offset takes the negated inset, and outside action mode the grid's bottom
     * padding does too, so an offset of -48f gives a bottom padding of 48 px.
     */
    fun setBottomInset(offset: Float) {
        timelineRv?.getFastScroller()?.bottomOffset = -offset
        if (fragment != null && !fragment!!.isActionModeActive)
            timelineRv!!.setPadding(0, 0, 0, -offset.toInt())
    }

    private var timelineLoaded = false
    private var albumsLoaded = false
    /**
     * Ignored in albums-only mode, and only submitted while the view is visible. The count before
     * submission and the awaiting flag let the load listener in setFragment react to this data
     * alone.
     */
    fun setTimelineData(data: PagingData<PhotoItem>) {
        if (fragment!!.rootVM.searchResultsType.value == SearchResultsType.SEARCH_ALBUMS)
            return
        if (isVisible) {
            timelineCount = timelineAdapter.itemCount
            awaitingTimeline = true
            timelineAdapter.submitData(fragment!!.lifecycle, data)
        }
        logInfo("SearchResultsView", "SET TIMELINE, visible = $isVisible")
    }

    /**
     * Each call adds a load-state listener to the current album adapter. When a refresh finishes,
     * skipResults may reject the new item count; otherwise albumsLoaded is set, and the state
     * becomes NOT_EMPTY right away outside combined mode, or in combined mode once the timeline
     * has loaded.
     */
    suspend fun setAlbumsData(data: PagingData<AlbumItem>, skipResults: ((Int) -> Boolean)?) {
        logInfo("SearchResultsView", "SET ALBUMS")
        albumsAdapter?.addLoadStateListener {
            if (it.refresh is LoadState.NotLoading) {
                if (awaitingAlbums) {
                    logInfo("SearchResultsView", "albumsAdapter.itemCount = ${albumsAdapter?.itemCount}")
                    albumsAdapter?.itemCount?.let { count ->
                        if (!(skipResults?.invoke(count) ?: false)) {
                            albumsLoaded = true
                            if (state != State.NOT_EMPTY) {
                                if (fragment?.rootVM
                                        ?.searchResultsType?.value == SearchResultsType.SEARCH_TIMELINE_ALBUMS && timelineLoaded
                                ) state = State.NOT_EMPTY
                                else if (fragment?.rootVM
                                        ?.searchResultsType?.value != SearchResultsType.SEARCH_TIMELINE_ALBUMS
                                ) state = State.NOT_EMPTY
                            }
                            refreshNestedScrolling()
                        }
                    }
                }
            }
            if (it.refresh is LoadState.Error) {
                logError(
                    "SearchResultsView",
                    "error setAlbumsData: ${(it.refresh as LoadState.Error).error.localizedMessage}"
                )
            }
        }
        // The flag is set before the null check and before submitting, so the listener accepts the
        // first refresh of this data.
        awaitingAlbums = true
        albumsAdapter ?: return
        albumsAdapter!!.submitData(data)
    }

    /**
     * Takes the first emission from the monthly sections in filtered mode, or from the search
     * results otherwise, then disposes the subscription and computes the year rows from it. A new
     * call disposes any subscription that is still waiting.
     */
    private fun observeYearSections() {
        yearsDisposable?.dispose()

        yearsDisposable = (if (fragment?.rootVM?.searchResultsType?.value == SearchResultsType.FILTERED_TIMELINE)
            fragment?.timeline?.monthlySections else
            fragment?.search?.searchResults)?.subscribe {
            yearSections = it
            yearsDisposable?.dispose()
            computeYearsInfo()
        }
    }

    /**
     * Serialises computeYearsInfo runs so that yearsInfo and yearsTotal are always written by one
     * computation at a time.
     */
    private val mutex = Mutex()
    /**
     * Returns at once for an empty timeline. A year's rows are the sum of its months' rows, where
     * a month of n photos takes (n - 1) / spanCount + 1 rows: 10 photos in 4 columns take 9 / 4 +
     * 1 = 3 rows. When a calculation is cancelled, the remaining sections are skipped.
     */
    private fun computeYearsInfo() {
        if (timelineAdapter.itemCount == 0) return
        fragment?.lifecycleScope?.launchWhenCreated {

            mutex.withLock {
                // rows per year are counted off the main thread
                val (sum, list) = withContext(Dispatchers.Default) {
                    var rowsSum = 0f
                    val rowsList = mutableListOf<PositionOffset>()
                    yearSections?.forEach { sectionInfo ->
                        if (isActive) {
                            calendar.timeInMillis = sectionInfo.timestamp
                            val year = calendar.get(Calendar.YEAR)
                            val positionOffset = PositionOffset(year)
                            sectionInfo.monthSections.forEach {
                                spanHelper?.let { spanHelper ->
                                    val rows = (it.photoCount - 1) / spanHelper.spanCount + 1
                                    positionOffset.offset += rows
                                }
                            }
                            rowsSum += positionOffset.offset
                            rowsList.add(positionOffset)
                        }
                    }
                    rowsSum to rowsList
                }
                // Results are written back in the lifecycle scope, and labels are redrawn at once
                // if a fast scroll is in progress.
                yearsTotal = sum
                yearsInfo.clear()
                yearsInfo.addAll(list)
                if (fastScrolling && isActive) {
                    layoutYearLabels()
                }
            }
        }
    }

    private fun refreshTimeline() {
        timelineRv?.refreshNestedScrolling()
        refreshNestedScrolling()
    }

    /**
     * Row counts per year depend on the span count, so year info is recomputed first; the lookup
     * gives view type 1 the full row and every other item one cell. The fast scroller is shown
     * after the next frame, once the relayout has been posted.
     */
    private fun setupSpanSize(spanCount: Int) {
        computeYearsInfo()
        timelineAdapter.setSpanCount(spanCount)
        with (gridLayoutManager!!) {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // header rows span the full width
                    return when (timelineAdapter.getItemViewType(position)) {
                        1 -> spanCount
                        else -> 1
                    }
                }
            }
            this.spanCount = spanCount
            requestLayout()
        }
        refreshTimeline()
        timelineRv?.post {
            timelineRv?.getFastScroller()?.show()
        }
    }

    /**
     * Stacks one label per year upward from the fast scroller's bottom offset. Each year moves the
     * next label by its share of the track: with a 1000 px track, 100 rows in total and a year of
     * 30 rows, that year adds 300 px. A label less than one label height above the one before it
     * replaces that earlier label, so the labels never overlap. The track height is the fast
     * scroller height minus the 35 dp top margin.
     */
    private fun layoutYearLabels() {
        var totalOffset = timelineRv?.getFastScroller()?.bottomOffset ?: 0f
        yearsLayout?.let { // container for years labels
            it.removeAllViews()
            val container = timelineRv!!
            val fastScroller = container.getFastScroller()!!
            val fastScrollHeight = fastScroller.actualViewHeight.toFloat() - yearsLayoutTopMargin
            yearsInfo.forEach {
                val label = fragment!!.layoutInflater.inflate(
                    R.layout.timeline_year_item, null) as AppCompatTextView
                label.text = it.position.toString()
                yearsLayout!!.addView(label)

                with(label.layoutParams as FrameLayout.LayoutParams) {
                    height = yearItemHeight
                    gravity = Gravity.BOTTOM
                }
                totalOffset += it.offset * fastScrollHeight / yearsTotal
                label.translationY = -totalOffset

                if (yearsLayout!!.childCount > 1) {
                    val previousYear = yearsLayout!!.getChildAt(yearsLayout!!.childCount - 2)
                    val currentYear = label
                    if (currentYear.translationY.absoluteValue -
                        previousYear.translationY.absoluteValue < yearItemHeight
                    ) {
                        yearsLayout!!.removeView(previousYear)
                    }
                }
            }
        }
    }

    /**
     * Based on content size and the area available for its display,
     * determines whether nested scrolling should be enabled
     */
    private fun refreshNestedScrolling() {
        // Acts only with an attached fragment, visible results and no action mode; in every other
        // case the navigation controls are shown instead.
        if (fragment != null && state == State.NOT_EMPTY && !fragment!!.isActionModeActive)
        {
            val rv = if (fragment!!.rootVM.searchResultsType.value == SearchResultsType.SEARCH_ALBUMS)
                albumsResultsRv
            else timelineRv
            // Timelines with more than 500 items always get nested scrolling, without measuring
            // the content.
            if (fragment!!.rootVM
                    .searchResultsType.value != SearchResultsType.SEARCH_ALBUMS && timelineAdapter.itemCount > 500) {
                rv?.isNestedScrollingEnabled = true
                return
            }
            // Posted so the measurement runs after the list has laid out its new content.
            rv?.post {
                updateNestedScrollEnabled(rv)
            }
            return
        }

        fragment?.showNavControls(true, 250L)
    }

    /**
     * Compares the scroll range with the space left for the list. Example: with 2000 px of nav
     * content, a 200 px app bar and a 150 px bottom nav, scrolling is enabled once the content
     * exceeds 1650 px. In combined mode the album header, album row and photos header heights are
     * subtracted first. When scrolling is disabled, the navigation controls are shown.
     */
    private fun updateNestedScrollEnabled(rv: RecyclerView) {
        val contentSize = rv.computeVerticalScrollRange()
        if (contentSize > 0 && fragment != null) { // recycler not empty
            val rvHeight = if (fragment!!.rootVM.searchResultsType.value == SearchResultsType.SEARCH_TIMELINE_ALBUMS)
                fragment!!.getNavContentHeight() - albumsTxt!!.height- albumsResultsRv!!.height- photosTxt!!.height
            else fragment!!.getNavContentHeight()
            val availableSize =
                rvHeight - fragment!!.getAppBarHeight()
            val enabled = contentSize > availableSize - fragment!!.getBottomNavHeight()
            rv.isNestedScrollingEnabled = enabled
            if (!enabled)
                fragment?.showNavControls(true, 250)
        }
    }
}
