/*
 * Runs the photos home screen: a two-page pager (timeline at page 0, albums at page 1) switched by
 * two toolbar buttons, with a search mode laid over it. The home state held by rootVM
 * (NOT_SPECIFIED, SUGGESTIONS, SEARCH_RESULTS) is the hub. Toolbar clicks, input focus, back
 * presses and suggestion picks post a new state, and the observer in onViewReady animates between
 * the pager, the suggestion lists and the search results. Query text goes from the toolbar
 * EditText to rootVM through setQuery and an Rx observable, and rootVM.query is written back to
 * the input only when it differs. onViewReady uses the lateinit toolbar views, so
 * onToolbarAttached must run first, and setupPages relies on the adapter that onViewReady creates.
 */
package com.evsatro.evsatro.ui.photos

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.evsatro.ui.view.LockableViewPager
import com.evsatro.evsatro.ui.view.ScrollViewIntercepted
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.tool.ActivityUtils
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.search.SearchPlaceholderInfo
import com.evsatro.evsatro.ui.photos.search.SuggestionAdapter
import com.evsatro.evsatro.ui.photos.search.SuggestionType
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.animateAlpha
import com.evsatro.evsatro.ui.utils.animateScale
import com.evsatro.evsatro.ui.utils.animateTranslationX
import com.evsatro.evsatro.ui.utils.animateTranslationY
import com.evsatro.evsatro.ui.utils.checkInternetConnection
import com.evsatro.evsatro.ui.utils.collectLatestWhenStarted
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setAfterTextChanged
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter
import com.google.android.material.appbar.AppBarLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.vestel.cloud.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import com.evsatro.evsatro.tool.statusBarHeight

/**
 * Also listens to the AppBarLayout so that mScrollOffset always holds the latest collapse offset
 * for inset and scroll calculations.
 */
class PhotosHomeFragment : PhotosBaseFragment(), AppBarLayout.OnOffsetChangedListener {

    override val toolbarLayoutRes: Int = R.layout.toolbar_two_btns_search

    override val stubLayoutRes: Int = R.layout.fragment_photos_home

    override val navVisible: Boolean? = true

    /**
     * Subscription to the keyboard search action. It is created in onViewReady and disposed in
     * onDestroyView.
     */
    private var disposable: Disposable? = null

    /**
     * Last vertical offset reported by the AppBarLayout: 0 when fully expanded and negative as the
     * bar collapses.
     */
    private var mScrollOffset = 0

    /**
     * Set by HomePagerAdapter.getItem or recovered in setupPages, and nulled in onDestroyView.
     * Callers use ?. because the fragments may not exist yet.
     */
    private var timelineFragment: TimelineFragment? = null
    private var albumsFragment: AlbumsFragment? = null
    private var pagerAdapter: HomePagerAdapter? = null

    private lateinit var toolbarBack: View
    private lateinit var toolbarInput: EditText
    private lateinit var toolbarSearchBtn: View
    private lateinit var toolbarClearBtn: View
    private lateinit var toolbarLeftBtn: TextView
    private lateinit var toolbarRightBtn: TextView
    private lateinit var toolbarButtonsLayout: View
    /**
     * Shows the title and icon of a chosen filter or suggestion in place of the text input.
     */
    lateinit var toolbarPlaceholderLayout: View
    private lateinit var toolbarPlaceholderImageView: AppCompatImageView
    private lateinit var toolbarPlaceholderTextView: TextView

    // The views of fragment_photos_home, looked up by their ids.
    private val photos_pager: LockableViewPager get() = requireView().findViewById(R.id.pager)
    /**
     * Each getter runs a fresh findViewById through requireView, so reading one before the view
     * exists or after it is destroyed throws.
     */
    private val search_results_view: SearchResultsView get() = requireView().findViewById(R.id.searchResultsView)
    private val search_progress: View get() = requireView().findViewById(R.id.searchProgress)
    private val suggestions_scroll: ScrollViewIntercepted get() = requireView().findViewById(R.id.suggestions_scroll)
    private val suggestions_empty: View get() = requireView().findViewById(R.id.suggestions_empty)
    private val suggestions_places_title: View get() = requireView().findViewById(R.id.suggestions_places_title)
    private val suggestions_albums_title: View get() = requireView().findViewById(R.id.suggestions_albums_title)
    private val suggestions_dates_title: View get() = requireView().findViewById(R.id.suggestions_dates_title)
    private val places_list: RecyclerView get() = requireView().findViewById(R.id.places_list)
    private val albums_list: RecyclerView get() = requireView().findViewById(R.id.albums_list)
    private val dates_list: RecyclerView get() = requireView().findViewById(R.id.dates_list)
    private val search_filters_title: View get() = requireView().findViewById(R.id.search_filters_title)
    private val search_videos: View get() = requireView().findViewById(R.id.search_videos)
    private val search_uploaded: View get() = requireView().findViewById(R.id.search_uploaded)
    private val search_not_uploaded: View get() = requireView().findViewById(R.id.search_not_uploaded)

    /**
     * LiveData of the home state. rootVM.currentHomeState is a separate field that the observer
     * below copies each delivered state into.
     */
    private val fragmentHomeState get() = rootVM.homeState
    /**
     * Read once when the fragment is constructed. It is the distance the input slides sideways and
     * the suggestions slide down when hidden.
     */
    private val searchAnimOffset =
        App.getInstance().resources.getDimensionPixelSize(R.dimen.search_anim_offset).toFloat()
    private var _queryObservable: Observable<String>? = null
    /**
     * Throws until onViewReady has built _queryObservable, so showSuggestions can only run after
     * that point.
     */
    private val queryObservable: Observable<String> get() = _queryObservable!!

    /**
     * Back press unwinds search mode first. Outside search, a FAMILY instance navigates up and any
     * other instance delegates to rootFragment. The trailing Unit gives that branch a non-null
     * result, so the lambda fits () -> Any.
     */
    private val onBackPressedCallback: () -> Any = {
        if (rootVM.currentHomeState != PhotosHomeState.NOT_SPECIFIED) {
            rootVM.postHomeState(PhotosHomeState.NOT_SPECIFIED)
        } else if (instanceType == PhotosHelper.PhotosInstanceType.FAMILY) {
            findNavController().navigateUp()
        } else {
            rootFragment.onBackPressed?.invoke()
            Unit
        }
    }

    override val onBackPressed: (() -> Any?)? get() = onBackPressedCallback

    // Nav bottom menu animation
    private val bottomNavOffsetListener = { _: Float ->
        val homeState = rootVM.currentHomeState
        if (homeState == PhotosHomeState.SEARCH_RESULTS) {
            search_results_view?.setBottomInset(calculateBottomInset())
        }
    }

    /**
     * Exposes the app bar offset to code outside this fragment.
     */
    fun getSearchScrollOffset() = mScrollOffset

    // Space taken by the bars above the search results, minus the part of the bottom nav moved away
    private fun calculateBottomInset(): Float {
        val offset = getAppBarHeight() + statusBarHeight + mScrollOffset
        return -(offset - bottomNavBehavior!!.currentOffset)
    }

    /**
     * Binds the toolbar views and their listeners. Every lateinit toolbar field is assigned here.
     */
    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbarSearchBtn = toolbar.findViewById(R.id.toolbar_search)
        toolbarClearBtn = toolbar.findViewById(R.id.toolbar_clear)
        toolbarLeftBtn = toolbar.findViewById(R.id.toolbar_btn_left)
        toolbarRightBtn = toolbar.findViewById(R.id.toolbar_btn_right)
        toolbarInput = toolbar.findViewById(R.id.toolbar_input)
        toolbarBack = toolbar.findViewById(R.id.toolbar_back)
        toolbarButtonsLayout = toolbar.findViewById(R.id.buttons_layout)
        toolbarPlaceholderLayout = toolbar.findViewById(R.id.placeholder)
        toolbarPlaceholderImageView = toolbar.findViewById(R.id.placeholder_icon)
        toolbarPlaceholderTextView = toolbar.findViewById(R.id.placeholder_text)

        // For FAMILY the back arrow is always shown. For PERSONAL it stays in the layout and only
        // its alpha is animated by showSearchButtons and hideSearchInput.
        toolbarBack.setVisible(instanceType == PhotosHelper.PhotosInstanceType.FAMILY)
        // Same steps as onBackPressedCallback but without the rootFragment delegation, so in a
        // PERSONAL instance outside search a click does nothing.
        toolbarBack.setOnClickListener {
            if (rootVM.currentHomeState != PhotosHomeState.NOT_SPECIFIED) {
                rootVM.postHomeState(PhotosHomeState.NOT_SPECIFIED)
            } else if (instanceType == PhotosHelper.PhotosInstanceType.FAMILY) {
                findNavController().navigateUp()
            }
        }

        toolbarLeftBtn.text = getString(R.string.a_photos_timelineTab)
        toolbarRightBtn.text = getString(R.string.a_photos_albumsTab)

        toolbarSearchBtn.setOnClickListener {
            rootVM.postHomeState(PhotosHomeState.SUGGESTIONS)
        }

        // Clearing the text fires afterTextChanged, which sends an empty query to rootVM. From the
        // results state it also returns to suggestions.
        toolbarClearBtn.setOnClickListener {
            toolbarInput.text = null
            if (rootVM.currentHomeState != PhotosHomeState.SUGGESTIONS)
                rootVM.postHomeState(PhotosHomeState.SUGGESTIONS)
        }

        // Only moves the pager. onPageSelected then updates the button enabled states and
        // tracking.
        toolbarLeftBtn.setOnClickListener {
            photos_pager?.let { viewPager ->
                viewPager.currentItem = 0
            }
        }
        toolbarRightBtn.setOnClickListener {
            photos_pager?.let { viewPager ->
                viewPager.currentItem = 1
            }
        }

        // Runs on every edit. The filter shortcuts show only while the text is blank, but the
        // clear button shows for any character. For example, "  " shows both the filters and the
        // clear button.
        toolbarInput.setAfterTextChanged { text ->
            rootVM.setQuery(text.toString())
            search_filters_title.setVisible(text.isBlank())
            search_videos.setVisible(text.isBlank())
            search_uploaded.setVisible(text.isBlank())
            search_not_uploaded.setVisible(text.isBlank())
            toolbarClearBtn.setVisible(text.isNotEmpty())
        }

        // Tapping back into the input while results are shown returns to the suggestions list.
        toolbarInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && fragmentHomeState.value == PhotosHomeState.SEARCH_RESULTS) {
                rootVM.postHomeState(PhotosHomeState.SUGGESTIONS)
            }
        }
    }

    /**
     * Wires the pager, filter shortcuts, search input, suggestion lists and every rootVM observer.
     * All observers are bound to viewLifecycleOwner.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        pagerAdapter = HomePagerAdapter(childFragmentManager)
        photos_pager.adapter = pagerAdapter
        photos_pager.addOnPageChangeListener(pageChangeListener)

        // A PERSONAL instance restores the page last stored in navActivityVM. A FAMILY instance
        // stays on page 0.
        if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            photos_pager.currentItem = navActivityVM.selectedPage
        }
        // Restoring page 1 fires onPageSelected, which tracks the page. Page 0 is never
        // reselected, so it is tracked here once the lifecycle has started.
        lifecycleScope.launchWhenStarted {
            if (photos_pager.currentItem == 0) {
                trackPage(0)
            }
        }

        // Filter shortcuts allow the empty state, since a filter can legitimately match nothing.
        // Each passes its own title and icon for the toolbar placeholder.
        search_videos.setOnClickListener {
            search_results_view.canShowEmptyState = true
            rootVM.setMediaTypeFilter(
                TimelineFilter.ByMediaType.VIDEOS,
                SearchPlaceholderInfo(
                    getString(R.string.a_photos_searchVideos),
                    R.drawable.ic_search_video_ph
                )
            )
        }

        search_not_uploaded.setOnClickListener {
            search_results_view.canShowEmptyState = true
            rootVM.setUploadStatusFilter(
                TimelineFilter.ByUploadStatus.NOT_UPLOADED,
                SearchPlaceholderInfo(
                    getString(R.string.a_photos_searchNotUploaded),
                    R.drawable.ic_search_not_uploaded_ph
                )
            )
        }

        search_uploaded.setOnClickListener {
            search_results_view.canShowEmptyState = true
            rootVM.setUploadStatusFilter(
                TimelineFilter.ByUploadStatus.UPLOADED,
                SearchPlaceholderInfo(
                    getString(R.string.a_photos_searchUploaded),
                    R.drawable.ic_search_uploaded_ph
                )
            )
        }


        search_results_view.setFragment(this)

        // Any touch-down on the suggestion list hides the keyboard.
        suggestions_scroll.onInterceptTouchEvent = { event ->
            if (event?.action == MotionEvent.ACTION_DOWN)
                ActivityUtils.hideKeyboard(requireActivity(), toolbarInput)
        }


        // The duration is 250 ms only when the state differs from currentHomeState. A re-delivered
        // value, such as after view recreation, is applied instantly, and NOT_SPECIFIED with zero
        // duration is skipped. currentHomeState is updated before the branch so that other
        // callbacks reading it see the new state.
        fragmentHomeState.observe(viewLifecycleOwner, Observer { state ->
            val duration = if (rootVM.currentHomeState != state) 250L else 0L

            rootVM.currentHomeState = state

            when (state) {
                PhotosHomeState.SEARCH_RESULTS -> showSearchInput(duration)
                PhotosHomeState.SUGGESTIONS -> showSuggestions(duration)
                else -> if (duration > 0L) hideSearchInput(duration)
            }
        })

        rootVM.timelineFilteredFlow.collectLatestWhenStarted(viewLifecycleOwner) {
            setupUi7Timeline(it)
        }

        rootVM.searchPhotosFlow.collectLatestWhenStarted(viewLifecycleOwner) {
            setupUi8Timeline(it)
        }

        // Ignored outside search mode. While the progress view is visible, the toolbar's input and
        // placeholder visibility is left alone, but the text and icon are still updated. A
        // non-empty placeholder replaces the input, and an empty one brings the input back.
        rootVM.searchPlaceholder.observe(viewLifecycleOwner, Observer { placeholder ->
            if (fragmentHomeState.value != PhotosHomeState.NOT_SPECIFIED) {
                val isScreenLoading = search_progress.isVisible()
                if (!isScreenLoading) {
                    toolbarPlaceholderLayout.setVisible(placeholder.placeholderStr.isNotEmpty())
                    toolbarInput.setVisible(placeholder.placeholderStr.isEmpty())
                }
                if (placeholder.placeholderStr.isNotEmpty()) {
                    toolbarPlaceholderTextView.text = placeholder.placeholderStr
                    toolbarPlaceholderImageView.setImageResource(placeholder.placeholderIconResId)
                }
            }
        })

        // Both listeners are removed in onDestroyView.
        appBarLayout?.addOnOffsetChangedListener(this)
        bottomNavBehavior?.addOffsetListener(bottomNavOffsetListener)

        // startWith emits the current text first, so rootVM receives the existing query
        // immediately. showSuggestions rebinds the same observable each time suggestions open.
        _queryObservable = RxTextView.textChanges(toolbarInput)
            .map { it.toString() }
            .startWith(toolbarInput.text.toString())

        rootVM.observeQuery(queryObservable)
        // The keyboard search action does nothing on empty input. Otherwise it turns the empty
        // state off, hides the keyboard and applies the search only when a connection is
        // available.
        disposable = RxTextView.editorActions(toolbarInput) { it == EditorInfo.IME_ACTION_SEARCH }
            .subscribe {
                if (toolbarInput.text.isNotEmpty()) {
                    search_results_view.canShowEmptyState = false
                    ActivityUtils.hideKeyboard(requireActivity(), toolbarInput)
                    if (checkInternetConnection()) {
                        rootVM.applySearch(search)
                    }
                }
            }

        // Place and date picks apply the suggestion and switch straight to SEARCH_RESULTS. Nothing
        // happens when offline.
        val placesAdapter = SuggestionAdapter(SuggestionType.PLACES, { item ->
            if (checkInternetConnection()) {
                search_results_view.canShowEmptyState = false
                rootVM.applySuggestion(
                    search,
                    item,
                    SearchPlaceholderInfo(item.subtitle, R.drawable.ic_search_places_ph)
                )
                rootVM.postHomeState(PhotosHomeState.SEARCH_RESULTS)
            }
        })

        // Album picks post no state here. They show the progress view and hide the suggestions,
        // input and placeholder. A blank subtitle falls back to the untitled-album string.
        val albumsAdapter = SuggestionAdapter(SuggestionType.ALBUMS, { item ->
            if (checkInternetConnection()) {
                search_progress.setVisible(true)
                suggestions_scroll.setVisible(false)
                toolbarInput.setVisible(false)
                toolbarPlaceholderLayout.setVisible(false)

                val titleStr =
                    if (item.subtitle.isBlank()) getString(R.string.l_common_untitledAlbum) else item.subtitle
                rootVM.applySuggestion(
                    search,
                    item,
                    SearchPlaceholderInfo(titleStr, R.drawable.ic_search_albums_ph)
                )
            }
        })

        val datesAdapter = SuggestionAdapter(SuggestionType.DATES, { item ->
            if (checkInternetConnection()) {
                search_results_view.canShowEmptyState = false
                rootVM.applySuggestion(
                    search,
                    item,
                    SearchPlaceholderInfo(item.subtitle, R.drawable.ic_search_dates_ph)
                )
                rootVM.postHomeState(PhotosHomeState.SEARCH_RESULTS)
            }
        })

        // The empty view is updated only in SUGGESTIONS with a network. It shows when all
        // suggestion kinds are empty and the input is not blank, and the scroll view takes the
        // opposite visibility. Section titles and adapters are refreshed in any state.
        rootVM.suggestions.observe(viewLifecycleOwner, Observer { suggestions ->
            if (fragmentHomeState.value == PhotosHomeState.SUGGESTIONS && CloudApiClient.isNetworkAvailable()) {
                suggestions_empty.setVisible(
                    isEmpty(suggestions)
                            && toolbarInput.text.isNotBlank()
                )
                suggestions_scroll
                    .setVisible(!suggestions_empty.isVisible())
            }
            suggestions_places_title
                .setVisible(!suggestions.addressSuggestions.isNullOrEmpty())
            suggestions_albums_title.setVisible(
                !suggestions.albumSuggestions.isNullOrEmpty()
            )
            suggestions_dates_title
                .setVisible(!suggestions.calendarSuggestion.isNullOrEmpty())

            placesAdapter.setItems(suggestions.addressSuggestions)
            albumsAdapter.setItems(suggestions.albumSuggestions)
            datesAdapter.setItems(suggestions.calendarSuggestion)
        })

        rootVM.searchAlbumsFlow.collectLatestWhenStarted(viewLifecycleOwner) {
            setupUi14Albums(it)
        }

        // Each list uses a vertical LinearLayoutManager with fixed size.
        places_list.run {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            adapter = placesAdapter
        }

        albums_list.run {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            adapter = albumsAdapter
        }

        dates_list.run {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            adapter = datesAdapter
        }

        // The text is written back only when it differs, so echoing rootVM's own value does not
        // reset the cursor or start another setQuery round.
        rootVM.query.observe(viewLifecycleOwner, Observer { query ->
            if (toolbarInput.text.toString() != query)
                toolbarInput.setText(query, TextView.BufferType.EDITABLE)
        })
    }

    /**
     * Configures rootFragment's nav, toolbar and scrolling before inflating. requireParentFragment
     * throws unless this fragment is nested and the parent already has a view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootFragment.setNavHidden(false)
        rootFragment.setToolbarCollapsed(true)
        rootFragment.setScrollable(true)
        rootFragment.setupNavigation(requireParentFragment().requireView())
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Runs after onViewReady, which setupPages needs for pagerAdapter and the pager view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupPages()
    }

    /**
     * Starts a sync each time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        PhotosHelper.startSync()
    }

    /**
     * Disposes the Rx subscription and detaches the listeners and results view before super, while
     * the views still exist, then drops the page references.
     */
    override fun onDestroyView() {
        disposable?.dispose()
        bottomNavBehavior?.removeOffsetListener(bottomNavOffsetListener)
        appBarLayout?.removeOnOffsetChangedListener(this)
        search_results_view?.release()
        pagerAdapter = null
        albumsFragment = null
        timelineFragment = null
        super.onDestroyView()
    }

    /**
     * With results shown, the results view is re-laid out against the current app bar offset.
     */
    override fun onActionModeStarted() {
        super.onActionModeStarted()
        if (rootVM.currentHomeState == PhotosHomeState.SEARCH_RESULTS) {
            search_results_view.refreshScroll(mScrollOffset)
        }
    }

    override fun onActionModeClosed() {
        super.onActionModeClosed()
        if (rootVM.currentHomeState == PhotosHomeState.SEARCH_RESULTS) {
            search_results_view.clearSelection()
        }
    }

    /**
     * Disables the button of the page already shown. For example, on page 1 the left button is
     * enabled and the right one disabled, timeline scrollPending is false and albums is ready to
     * show.
     */
    private fun updateTabState() {
        photos_pager?.run {
            toolbarLeftBtn.isEnabled = currentItem != 0
            toolbarRightBtn.isEnabled = currentItem != 1
            timelineFragment?.scrollPending = currentItem == 0
            albumsFragment?.setReadyToShow(currentItem == 1)
        }
    }

    /**
     * FragmentPagerAdapter.instantiateItem returns a fragment the FragmentManager already holds
     * under the pager's tag and calls getItem only otherwise. This recovers the page references
     * after recreation, when getItem is not called.
     */
    private fun setupPages() {
        timelineFragment =
            pagerAdapter!!.instantiateItem(
                photos_pager,
                0
            ) as TimelineFragment
        albumsFragment =
            pagerAdapter!!.instantiateItem(
                photos_pager,
                1
            ) as AlbumsFragment
        updateTabState()
    }

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {

        // Refreshes tab state, notifies the selected page and tracks it.
        // navActivityVM.selectedPage is updated only after trackPage, so trackPage compares
        // against the previously selected page.
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            updateTabState()

            if (position == 0) {
                timelineFragment?.onItemsChanged()
            } else {
                albumsFragment?.downloadSelectedPhotos()
            }
            trackPage(position)
            if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL)
                navActivityVM.selectedPage = position
        }

        // Passes the swipe fraction (0 to 1) to the timeline's fast scroller while pages move.
        override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
            timelineFragment?.updateFastScroller(offset)
            super.onPageScrolled(position, offset, offsetPixels)
        }
    }

    /**
     * The screen name depends on position and instance type, and any position outside 0..1 throws.
     * For PERSONAL, logging is skipped only when getPrevOpenedFragment() is 1 and selectedPage
     * equals position. For example, with a stored page 0, reselecting page 0 logs nothing. Other
     * instances always log.
     */
    private fun trackPage(position: Int) {
        val screenName = when (position) {
            0 -> {
                if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL)
                    "photos_timeline_view"
                else
                    "familycloud_timeline_view"
            }
            1 -> {
                if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL)
                    "photos_albums_view"
                else
                    "familycloud_albums_view"
            }
            else -> {
                throw IllegalArgumentException("position should be in range 0..1")
            }
        }
        if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            if (PreferencesStore.getPrevOpenedFragment() != 1 ||
                navActivityVM.selectedPage != position
            ) {
                ItemListAnalytics.logScreenView(screenName, null)
            }
        } else {
            ItemListAnalytics.logScreenView(screenName, null)
        }
    }

    /**
     * Switches to results: the pager is hidden at once and the suggestions fade and slide down.
     * The results view is shown after the keyboard-hide call, whatever that call returns.
     */
    private fun showSearchInput(d: Long) {
        toolbarInput.translationX = 0F
        toolbarClearBtn.setVisible(true)
        photos_pager.setVisible(false)
        suggestions_scroll.animateAlpha(0F, d)
        suggestions_scroll.animateTranslationY(searchAnimOffset, d)

        ActivityUtils.hideKeyboard(requireActivity(), toolbarInput)
            .also { search_results_view.show() }

        showSearchButtons(d)
    }

    /**
     * Rebinds the query stream and clears the results. Filters are cleared only on a real
     * transition (d > 0), so a restored state keeps them. Focus and the soft keyboard are posted
     * to the input's queue so they run after this state change.
     */
    private fun showSuggestions(d: Long) {
        rootVM.observeQuery(queryObservable)
        toolbarPlaceholderLayout.setVisible(false)
        toolbarInput.animateAlpha(1F, d)
        toolbarInput.animateTranslationX(0F, d)

        search_results_view.clearResults()
        if (d > 0) rootVM.clearFilters()

        showSearchButtons(d)

        photos_pager.animateAlpha(0F, d)
        suggestions_scroll.animateAlpha(1F, d)
        suggestions_scroll.animateTranslationY(0F, d)

        toolbarInput.post {
            toolbarInput.requestFocus()
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.showSoftInput(toolbarInput, InputMethodManager.SHOW_IMPLICIT)
            toolbarInput.setSelection(toolbarInput.text.length)
        }
    }

    /**
     * The back arrow fades in only for PERSONAL, since FAMILY always shows it. The search button
     * fades out and the tab buttons fade out while shrinking to 60%.
     */
    private fun showSearchButtons(d: Long) {
        if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            toolbarBack.animateAlpha(1F, d)
        }
        toolbarSearchBtn.animateAlpha(.0f, d)
        toolbarButtonsLayout.animateAlpha(.0f, d)
        toolbarButtonsLayout.animateScale(.6f, d)
    }

    /**
     * Full reset back to the pager. Nulling the text fires afterTextChanged, which sends an empty
     * query to rootVM. Each search view is returned to its hidden state, and both the results and
     * the progress view are cleared.
     */
    private fun hideSearchInput(d: Long) {
        rootVM.clearFilters()
        toolbarInput.text = null
        toolbarClearBtn.setVisible(false)
        if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            toolbarBack.animateAlpha(0F, d)
        }
        toolbarInput.animateAlpha(0F, d)
        toolbarInput.animateTranslationX(searchAnimOffset, d)
        toolbarSearchBtn.animateAlpha(1F, d)
        toolbarButtonsLayout.animateAlpha(1F, d)
        toolbarButtonsLayout.animateScale(1f, d)

        photos_pager.animateAlpha(1F, d)
        suggestions_scroll.animateAlpha(.0f, d)
        suggestions_scroll.animateTranslationY(searchAnimOffset, d)

        suggestions_empty.setVisible(false)
        ActivityUtils.hideKeyboard(requireActivity(), toolbarInput)
        toolbarPlaceholderLayout.setVisible(false)
        toolbarInput.setVisible(true)
        search_results_view.clearResults()
        search_progress.setVisible(false)
    }

    /**
     * Creates the two pages and stores each new fragment in the matching field, so those fields
     * follow whatever the adapter last built.
     */
    private inner class HomePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = 2

        override fun getItem(i: Int): Fragment {
            return if (i == 0) {
                timelineFragment = TimelineFragment()
                timelineFragment!!
            } else {
                albumsFragment = AlbumsFragment()
                albumsFragment!!
            }
        }
    }

    /**
     * Stores the latest offset, which calculateBottomInset and getSearchScrollOffset read.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        mScrollOffset = verticalOffset
    }

    /**
     * Label suggestions count too, so a container with only labels is not empty even though no
     * list here shows them.
     */
    private fun isEmpty(container: SuggestionContainer): Boolean {
        return (container.albumSuggestions.isNullOrEmpty()
                && container.addressSuggestions.isNullOrEmpty()
                && container.calendarSuggestion.isNullOrEmpty()
                && container.labelSuggestions.isNullOrEmpty())
    }

    companion object
}
