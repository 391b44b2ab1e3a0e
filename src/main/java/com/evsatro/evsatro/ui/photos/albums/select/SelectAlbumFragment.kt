/*
 * Shows a paged list of albums that the selected photos can be added to, plus a button that opens
 * album creation instead. A view state (loading, error or content) is chosen from the paging
 * adapter's load states and item count. While the view is started, album pages from
 * rootVM.albumsFlow are fed into the adapter. Each emission of true from the uploading flow that
 * matches instanceType re-checks whether the list is empty. onStart reloads albums through
 * PhotosHelper, and onStop clears the started and loaded flags so the next start waits for fresh
 * data.
 */
package com.evsatro.evsatro.ui.photos.albums.select

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.vestel.cloud.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

class SelectAlbumFragment : PhotosBaseFragment() {

    /**
     * Set when albumsFlow emits and cleared in onStop. Until it is set, the load-state listener
     * ignores NotLoading refreshes, so an idle adapter is not taken as a finished load.
     */
    @Volatile
    private var hasStarted = false
    /**
     * True after a finished refresh, or after the 500 ms grace pass in checkEmptyState. EMPTY is
     * applied only once this is true.
     */
    private var dataLoaded = false
    /**
     * Kept so onViewReady can remove the previous listener first. The adapter is a fragment field
     * that outlives each view, so a recreated view would otherwise stack listeners on it.
     */
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null

    override val stubLayoutRes = R.layout.fragment_albums_select
    override val toolbarLayoutRes = R.layout.toolbar_two_lines_close

    private var state: State = State.LOADING

    /**
     * Both NOT_EMPTY and EMPTY show the content layout. Each view is looked up on every call, and
     * a missing view is skipped, so calls made without a view only update state.
     */
    private fun applyState(newState: State) {
        view?.findViewById<ScrollView>(ViewIds.errorView)?.setVisible(newState == State.ERROR)
        view?.findViewById<ContentLoadingProgressBar>(ViewIds.progressBar)?.setVisible(newState == State.LOADING)
        view?.findViewById<LinearLayoutCompat>(ViewIds.contentLayout)
            ?.setVisible(newState == State.NOT_EMPTY || newState == State.EMPTY)
        state = newState
    }

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.apply {
            text = getString(R.string.a_common_addToAlbum)
        }
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener { findNavController().navigateUp() }
        toolbar.findViewById<TextView>(R.id.toolbar_subtitle)?.apply {
            // The plural form is picked from the number of photos already selected, for example 1
            // versus 3.
            text = getQuantityString(
                R.plurals.l_photos_selectedPhotos,
                selectedPhotoItems.size
            )
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        this.view?.findViewById<RecyclerView>(ViewIds.albumsList)!!.apply {
            setMotionEventSplittingEnabled(false)
        }
        // The adapter keeps its items across view recreation, so a returning view shows the list
        // at once instead of the spinner.
        applyState(if (adapter.itemCount > 0) State.NOT_EMPTY else State.LOADING)
        this.view?.findViewById<RecyclerView>(ViewIds.albumsList)!!.apply {
            layoutManager = LinearLayoutManager(this@SelectAlbumFragment.context)
            setHasFixedSize(true)
            adapter = this@SelectAlbumFragment.adapter
        }
        this.view?.findViewById<ConstraintLayout>(ViewIds.createAlbumButton)!!.apply {
            setOnClickListener { openCreateAlbum() }
        }
        loadStateListener?.let { adapter.removeLoadStateListener(it) }
        val listener: (CombinedLoadStates) -> Unit = {
            if (it.refresh is LoadState.NotLoading && hasStarted) {
                dataLoaded = true
                // A refresh that ends with zero items is not shown as empty here; checkEmptyState
                // decides that.
                if (adapter.itemCount > 0)
                    applyState(State.NOT_EMPTY)
                else checkEmptyState()
            }
            if (it.refresh is LoadState.Error) {
                logError(TAG, "error loading albums: ${(it.refresh as LoadState.Error).error.localizedMessage}")
                applyState(State.ERROR)
                this@SelectAlbumFragment.view?.findViewById<ContentLoadingProgressBar>(ViewIds.progressBar)
                    ?.setVisible(false)
            }
        }
        loadStateListener = listener
        adapter.addLoadStateListener(listener)

        // Each flow is collected only while the view lifecycle is at least started
        val albumsFlow = rootVM.albumsFlow
        val albumsOwner = viewLifecycleOwner
        albumsOwner.lifecycleScope.launch {
            albumsOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest cancels a submitData call that is still running when newer
                // PagingData arrives.
                albumsFlow.collectLatest {
                    hasStarted = true
                    adapter.submitData(it)
                }
            }
        }
        val personalFlow = PhotosHelper.personalUploadingFlow0
        val personalOwner = viewLifecycleOwner
        personalOwner.lifecycleScope.launch {
            personalOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                personalFlow.collectLatest {
                    // Only the uploading flow for this fragment's instance type counts; emissions
                    // for the other type are ignored.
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

    private fun checkEmptyState() {
        // EMPTY is considered only when the list has no items, albumsFlow has emitted, and the
        // upload flag for the current instance type is set. For example, PERSONAL with
        // isPersonalUploading false leaves the state unchanged.
        if (
            adapter.itemCount == 0 && hasStarted &&
            (
                    (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL && PhotosHelper.isPersonalUploading) ||
                            (instanceType == PhotosHelper.PhotosInstanceType.FAMILY && PhotosHelper.isFamilyUploading
                                    )
                    )
        ) {
            lifecycleScope.launchWhenCreated {
                if (dataLoaded) {
                    applyState(State.EMPTY)
                } else {
                    // Give the first page a moment to arrive before re-checking
                    delay(500)
                    dataLoaded = true
                    checkEmptyState()
                }
            }
        }
    }

    override fun onStop() {
        // Clearing both flags here makes the listener and checkEmptyState wait for a new emission
        // after the next start.
        hasStarted = false
        dataLoaded = false
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // Every start triggers an album reload, including returns from the create and open
        // screens.
        readProgressDialog()
    }

    /**
     * Created with the fragment, not the view, so its paged data survives view recreation.
     */
    private val adapter = AlbumsAdapter(this::onAlbumSelected)
    private fun onAlbumSelected(item: AlbumItem) {
        Bundle().apply {
            // Tells the album screen to start adding the selected photos, and to clear the back
            // stack.
            putBoolean("add_photos_on_start", true)
            putParcelable("album_item", item)
            putBoolean("clear_back_stack", true)
        }.also {
            findNavController().navigate(R.id.fragment_open_album, it)
        }
    }

    override fun readProgressDialog() {
        super.readProgressDialog()
        // The reload callback stops the swipe spinner and re-checks the empty state, the same way
        // an uploading-flow signal does.
        PhotosHelper.reloadAlbums(albums) { onRefreshFinished() }
    }

    private fun onRefreshFinished() {
        lifecycleScope.launchWhenCreated {
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.apply {
                isRefreshing = false
            }
            checkEmptyState()
        }
    }

    /**
     * Passes the same flags as onAlbumSelected, but without an album item, so the new album
     * receives the photos.
     */
    private fun openCreateAlbum() {
        Bundle().apply {
            putBoolean("add_photos_on_start", true)
            putBoolean("clear_back_stack", true)
        }.also {
            findNavController().navigate(R.id.fragment_create_album, it)
        }
    }
}
