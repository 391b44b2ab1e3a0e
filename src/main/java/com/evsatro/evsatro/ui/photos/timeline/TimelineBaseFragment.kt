package com.evsatro.evsatro.ui.photos.timeline

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.preview.PreviewFragmentArgs
import com.evsatro.evsatro.ui.photos.utils.GridSpanController
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.photos.utils.TimelineType
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.collectLatestWhenStarted
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The photo grid of a timeline (the Timeline page of the Photos screen, and the album picker):
 * the timeline's photos by month under sticky month headers, in as many columns as the pinch
 * gesture last set; a tap opens the photo full screen, a long press starts selecting.
 */
open class TimelineBaseFragment : PhotosBaseFragment(), ItemInteractionController.SelectionListener {

    override val stubLayoutRes get() = R.layout.fragment_photos_timeline

    /** The toolbar a subclass shows, when it enables one. */
    open val layoutResId2: Int = R.layout.toolbar_title
    override val toolbarLayoutRes get() = layoutResId2

    private val timelineAdapter = TimelineAdapter()
    var itemInteractionController: ItemInteractionController? = null
    private var spanController: GridSpanController? = null
    private var state = State.LOADING
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null

    private val recycler get() = view?.findViewById<StickyRecyclerView>(R.id.timeline_recycler)

    fun getAdapter(): TimelineAdapter = timelineAdapter
    fun getLayoutManager(): GridLayoutManager? = recycler?.layoutManager as? GridLayoutManager
    fun getState(): State = state
    fun getScreenHeight(): Int = resources.displayMetrics.heightPixels

    /** The photos the grid pages through: the timeline's (the family picker pages the personal ones). */
    open val pagingFlow: Flow<PagingData<PhotoItem>> get() = rootVM.timelineFlow

    open fun onStateChanged(newState: State, currentState: State) {}
    open fun onItemsChanged() {}
    open fun onItemCountChanged(count: Int) {}
    open fun onSelectionModeChanged(mode: Boolean) {}

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val controller = ItemInteractionController(this, timelineAdapter)
        itemInteractionController = controller
        timelineAdapter.interactionController = controller
        timelineAdapter.showDates = true
        val rv = view.findViewById<StickyRecyclerView>(R.id.timeline_recycler)
        val layoutManager = GridLayoutManager(requireContext(), 1)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (timelineAdapter.isHeaderPosition(position)) layoutManager.spanCount else 1
        }
        rv.layoutManager = layoutManager
        rv.adapter = timelineAdapter
        rv.addItemDecoration(SquareItemDecoration())
        rv.setStickyDecoration(HeaderItemDecoration(timelineAdapter))
        spanController = GridSpanController(requireContext(), rv) { span -> applySpan(span) }.apply {
            setShouldPersist(true)
            setEnabled(true)
            applySpan(spanCount)
        }
        loadStateListener?.let { timelineAdapter.removeLoadStateListener(it) }
        val listener: (CombinedLoadStates) -> Unit = { states ->
            val refreshing = states.source.refresh is LoadState.Loading
            val newState = when {
                refreshing && timelineAdapter.itemCount == 0 -> State.LOADING
                states.source.refresh is LoadState.Error -> State.ERROR
                timelineAdapter.itemCount == 0 -> State.EMPTY
                else -> State.NOT_EMPTY
            }
            if (!refreshing) this.view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
            if (newState != state) {
                val current = state
                state = newState
                onStateChanged(newState, current)
            }
            onItemsChanged()
        }
        loadStateListener = listener
        timelineAdapter.addLoadStateListener(listener)
        pagingFlow.map { PhotosHelper.insertSeparators(it) }
            .collectLatestWhenStarted(viewLifecycleOwner) { timelineAdapter.submitData(it) }
    }

    private fun applySpan(span: Int) {
        getLayoutManager()?.spanCount = span
        timelineAdapter.setSpanCount(span)
    }

    /** Pull to refresh reads the timeline from the backend again. */
    override fun readProgressDialog() {
        PhotosHelper.reloadBackend(timeline, false) {
            view?.post { view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false }
        }
    }

    fun showPhotosOptions() {
        showPhotosSheet()
    }

    /** The action panel's share button: a public link to the selected photos. */
    fun showBottomActions() {
        removePhotosFromAlbum()
    }

    /**
     * A new selection drops the last one (as the album screen does); leaving the mode keeps it for
     * the screen the action sheet opened, such as album selection.
     */
    override fun onMultipleChoiceChanged(enabled: Boolean) {
        if (enabled) selectedPhotoItems.clear() else onItemCountChanged(0)
        onSelectionModeChanged(enabled)
    }

    override fun onItemSelectionChanged(selected: Boolean, view: View?, position: Int, item: Any?, id: Any?) {
        val photo = item as? PhotoItem ?: return
        if (selected) selectedPhotoItems[photo.id] = photo else selectedPhotoItems.remove(photo.id)
        onItemCountChanged(selectedPhotoItems.size)
    }

    override fun onItemClick(view: View?, position: Int, item: Any?, id: Any?) {
        val photo = item as? PhotoItem ?: return
        findNavController().navigate(
            R.id.fragment_preview,
            PreviewFragmentArgs(null, photo, position, TimelineType.NOT_FILTERED).toBundle()
        )
    }
}
