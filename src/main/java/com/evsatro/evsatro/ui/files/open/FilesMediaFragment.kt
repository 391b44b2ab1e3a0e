/*
 * Shows a full-screen, swipeable pager of the media files in the chosen file's folder, and plays
 * videos with a single shared ExoPlayer. On creation it takes the parent folder from the chosen
 * item's path and asks the view model to load that folder's media. The observer then passes the
 * list to the pager adapter and moves the pager to the chosen item. Page changes update
 * currentFileItem, which select, delete, share and playback all read, and video pages get the
 * shared player attached to their PlayerView. The playback window and position survive recreation
 * through the saved-state bundle.
 */
package com.evsatro.evsatro.ui.files.open

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.operations.FileOperation
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.getUri
import com.evsatro.evsatro.ui.files.utils.isVideo
import com.evsatro.evsatro.ui.utils.animateAlpha
import com.evsatro.evsatro.ui.utils.disableFullscreen
import com.evsatro.evsatro.ui.utils.enableFullscreen
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.MediaItem
import com.vestel.cloud.R
import io.reactivex.disposables.Disposable

/**
 * Implements VisibilityListener so that when the player's controller shows or hides, the
 * fragment's own header and controls show or hide with it.
 */
class FilesMediaFragment : FilesOpBaseFragment(), PlayerControlView.VisibilityListener {

    companion object {}

    override val navVisible: Boolean? get() = multiSelect
    override val isToolbarHidden: Boolean get() = true
    override val stubLayoutRes get() = R.layout.fragment_preview_media

    private val viewModel: FilesMediaVM by viewModels()

    private var adapter: FullScreenPhotoAdapter? = null
    /**
     * Stays false until the observer has positioned the pager once. It is reset for every new
     * view, and it also gates updateCurrentItem in dataObserver.
     */
    private var pagerInitialized = false
    /**
     * Set when a delete starts, so the next list is applied to the adapter even though the deleted
     * file's name is no longer in it.
     */
    private var pendingSelect = false

    private var player: SimpleExoPlayer? = null
    private var currentFileItem: FileItem? = null
    /**
     * The resume point for playback: it comes from the bundle or from the player on save or
     * release, and is applied by seekTo in preparePlayer.
     */
    private var currentWindow = 0
    private var currentPosition = 0L
    private var multiSelect = false
    private var currentPath: String? = null
    private var subscription: Disposable? = null
    /**
     * Lets a tap through the adapter's dismiss listener toggle between showing and hiding the
     * controls.
     */
    private var controlsVisible = true
    /**
     * Becomes playWhenReady on the next prepare, and is captured from the player on release so
     * that paused playback stays paused.
     */
    private var autoPlay = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoPlay = savedInstanceState?.getBoolean("exo_auto_play", autoPlay) ?: autoPlay
        currentWindow = savedInstanceState?.getInt("exo_window", 0) ?: 0
        currentPosition = savedInstanceState?.getLong("exo_position", 0L) ?: 0L
        // The saved item wins over the argument, so after swiping, recreation reopens the last
        // viewed file rather than the one first passed in.
        currentFileItem = savedInstanceState?.getParcelable("current_media_file_item")
            ?: arguments?.getParcelable("current_media_file_item")
        // Parent folder, for example "/pics/a.jpg" gives "/pics" and "/a.jpg" gives "" which
        // becomes "/". The !! throws if neither the bundle nor the arguments hold the item.
        currentPath = currentFileItem!!.path.substringBeforeLast("/").ifEmpty { "/" }
        viewModel.loadMedia(currentPath!!, FilesHelper.getSortOrder())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("current_media_file_item", currentFileItem)
        // Reads the live player position first, so the saved values are not the stale ones from
        // the last release.
        player?.let { exoPlayer ->
            currentPosition = exoPlayer.currentPosition
            currentWindow = exoPlayer.currentWindowIndex
        }
        outState.putBoolean("exo_auto_play", autoPlay)
        outState.putInt("exo_window", currentWindow)
        outState.putLong("exo_position", currentPosition)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        pagerInitialized = false

        // Keeps two pages on each side bound, so neighbouring pages are ready, and findViewWithTag
        // can find the current page's view.
        requireView().findViewById<ViewPager2>(ViewIds.viewPager).offscreenPageLimit = 2

        getView()?.findViewById<View>(ViewIds.hiddenPanel).setVisible(false)

        requireView().findViewById<AppCompatImageView>(ViewIds.backButton).setOnClickListener { onBackClick(it) }

        requireView().findViewById<AppCompatImageButton>(ViewIds.selectButton).setOnClickListener { onSelectClick(it) }

        requireView().findViewById<AppCompatImageButton>(ViewIds.deleteButton).setOnClickListener { onDeleteClick(it) }

        requireView().findViewById<AppCompatImageButton>(ViewIds.shareButton).setOnClickListener { onShareClick(it) }

        // The second callback's float drives the background and controls fade through
        // setOverlayAlpha.
        adapter = FullScreenPhotoAdapter(
            { findNavController().popBackStack() },
            { _, _, f -> setOverlayAlpha(f) }
        )

        // Registered before the adapter is attached, so the first notifyDataSetChanged already
        // reaches onChanged.
        adapter!!.registerAdapterDataObserver(dataObserver)
        adapter!!.listener = (object : FullScreenPhotoAdapter.DismissListener {
            override fun onDismiss() {
                if (controlsVisible) hideControls() else showControls()
            }
        })

        getView()?.findViewById<View>(ViewIds.hiddenView).setVisible(false)
        requireView().findViewById<ViewPager2>(ViewIds.viewPager).adapter = adapter
        requireView().findViewById<ViewPager2>(ViewIds.viewPager).registerOnPageChangeCallback(pageChangeListener)

        viewModel.mediaContent.observe(viewLifecycleOwner) { list ->
            logVerbose(
                TAG,
                "size = ${list.size} items:${list.map { it.name }}"
            )
            // Matches by name only, so an item whose other fields changed still matches. The
            // result is -1 when the name is absent.
            val num = list.indexOfFirst { it.name == currentFileItem!!.name }
            logVerbose(TAG, "num = $num currentFileItem: ${currentFileItem!!.name}")
            // A list that lacks the current name is ignored unless a delete is pending. Either
            // way, the items are replaced.
            if (num >= 0 || pendingSelect) {
                pendingSelect = false
                val item = list.firstOrNull { it.name == currentFileItem?.name }
                var notifyChanged = false
                // Notifies only when the size differs or the current item differs from its
                // same-named entry, for example after a rename or when the entry is null after a
                // delete. Otherwise the items are swapped without a notify.
                if (adapter?.items?.size != list.size) {
                    notifyChanged = true
                }
                if (currentFileItem != item) {
                    notifyChanged = true
                }
                adapter?.items = list
                if (notifyChanged) {
                    logVerbose(TAG, "notifyDataSetChanged")
                    adapter?.notifyDataSetChanged()
                }
            }

            if (num >= 0) {
                val pager = requireView().findViewById<ViewPager2>(ViewIds.viewPager)
                // Repositions the pager when the index moved or on the first list.
                if (num != pager.currentItem || !pagerInitialized) {
                    logVerbose(TAG, "SET CURRENT ITEM $num ${currentFileItem!!.name}")
                    getView()?.findViewById<ViewPager2>(ViewIds.viewPager)?.setCurrentItem(num, false)
                    // Moving to index 0 on a pager already at 0 may not fire onPageSelected, so
                    // the posted call runs the callback by hand after layout to set the name and
                    // player for the first item.
                    if (!pagerInitialized && num == 0) {
                        getView()?.findViewById<ViewPager2>(ViewIds.viewPager)?.post {
                            pageChangeListener.onPageSelected(
                                requireView().findViewById<ViewPager2>(ViewIds.viewPager).currentItem
                            )
                        }
                    }
                    pagerInitialized = true
                }
            }
        }
    }

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        // Pauses the old page's playback and syncs currentFileItem from the pager. For a video, it
        // finds the page view tagged "View" plus the position and sets up its PlayerView.
        override fun onPageSelected(position: Int) {
            logVerbose(TAG, "onPageSelected $position")
            player?.pause()
            updateCurrentItem()
            currentFileItem?.let { item ->
                if (item.isVideo()) {
                    lifecycleScope.launchWhenCreated {
                        logVerbose(TAG, "videoItem=$currentFileItem")
                        val pager = view?.findViewById<ViewPager2>(ViewIds.viewPager)
                        val playerView = pager?.findViewWithTag<View?>("View${pager.currentItem}")
                            ?.findViewById<PlayerView?>(ViewIds.playerPreview)
                        playerView?.let { setupPlayer(it) }
                    }
                }
            }
        }
    }

    private fun onSelectClick(view: View) {
        // Makes the current item the only selection before opening the action sheet. Nothing opens
        // if there is no current item.
        if (selectCurrentItem()) {
            showActionSheet(true)
        }
    }

    private fun handleItemAction() {
        // Deletes just the viewed item through the base fragment's confirmation. When that
        // operation starts loading, handleLoading sets pendingSelect.
        confirmDelete(listOf(currentFileItem!!))
    }

    private fun handleItemOpen() {
        shareItem(currentFileItem!!)
    }

    private fun onDeleteClick(v: View) {
        handleItemAction()
    }

    private fun onShareClick(v: View) {
        handleItemOpen()
    }

    private fun onBackClick(view: View) {
        findNavController().popBackStack()
    }

    private var dataObserver = object : RecyclerView.AdapterDataObserver() {
        // An empty list leaves the screen, for example after the last file is deleted. Before the
        // pager is first positioned, the current item is not overwritten with whatever sits at
        // index 0.
        override fun onChanged() {
            logVerbose(TAG, "DATA CHANGED size = ${adapter?.items?.size}")
            if (adapter?.items != null) {
                if (adapter!!.items!!.isEmpty()) {
                    findNavController().popBackStack()
                } else if (pagerInitialized) {
                    updateCurrentItem()
                }
            }
        }
    }

    override fun handleLoading(status: Resource.Loading<FileOperation>) {
        logVerbose(TAG, "HANDLE SUCCESS")
        // After a rename, the operation's tag holds the renamed item. Adopting it lets the next
        // list match the new name.
        if (status.value is FileOperation.Rename) {
            (status.tag as? FileItem)?.let {
                logVerbose(TAG, "Set NEW currentFileItem AFTER RENAMING: $it")
                currentFileItem = it
            }
        } else if (status.value is FileOperation.DeleteItems) {
            pendingSelect = true
        }
        super.handleLoading(status)
    }

    private fun setOverlayAlpha(f: Float) {
        val blackFr = requireView().findViewById<FrameLayout>(ViewIds.backgroundLayout)
        // f = 0 gives 1, f = 0.2 gives 0.4, and f = 1/3 gives 0, so the overlay is gone a third of
        // the way into the drag.
        val finalAlpha = 1f - f * 3
        blackFr.alpha = finalAlpha
        requireView().findViewById<ConstraintLayout>(ViewIds.controlsLayout).alpha = finalAlpha
    }

    private fun initPlayer() {
        // Created lazily and reused across pages until releasePlayer.
        if (player == null) {
            player = SimpleExoPlayer.Builder(requireContext()).build()
        }
    }

    private fun selectCurrentItem(): Boolean {
        // Returns true only when a current item exists. Any exception is reported and the method
        // returns false.
        try {
            currentFileItem?.let {
                selectedFileItems.clear()
                selectedFileItems[it.path] = it
                return true
            }
        } catch (t: Throwable) {
            onOperationFailed(t, "setSelectedItem")
        }
        return false
    }

    private fun setupPlayer(playerView: PlayerView?) {
        logVerbose(TAG, "setupPlayer")
        initPlayer()
        // Drops any pending stream-link request from a previous page before starting a new one.
        subscription?.dispose()
        if (currentFileItem != null) {
            showControls()
            playerView?.setControllerVisibilityListener(this)
            val uri = currentFileItem!!.getUri()
            // A local uri plays directly. Otherwise the stream link is fetched asynchronously, and
            // failures are reported through the App instance.
            if (uri != null) {
                preparePlayer(playerView, uri)
            } else {
                subscription =
                    FileManager.operations.getStreamLink(currentFileItem!!).subscribe({
                        preparePlayer(playerView, it!!.toUri())
                    }, { t ->
                        App.getInstance().onOperationFailed(t, "getting stream link")
                    })
            }
        } else {
            logError(TAG, "currentFileItem is NULL")
        }
    }

    private fun hideControls() {
        controlsVisible = false
        // The header background snaps to 0 at once while the other views fade over 250 ms.
        // showControls fades all three back in over 200 ms.
        requireView().findViewById<View>(ViewIds.headerBackground).alpha = 0f
        view?.findViewById<View>(ViewIds.headerLayout).animateAlpha(0f, 250L)
        view?.findViewById<View>(ViewIds.controlsLayout).animateAlpha(0f, 250L)
    }

    private fun showControls() {
        controlsVisible = true
        view?.findViewById<View>(ViewIds.headerLayout).animateAlpha(1f, 200L)
        view?.findViewById<View>(ViewIds.headerBackground).animateAlpha(1f, 200L)
        view?.findViewById<View>(ViewIds.controlsLayout).animateAlpha(1f, 200L)
    }

    private fun updateCurrentItem() {
        view?.findViewById<ViewPager2>(ViewIds.viewPager)?.let { vp ->
            val item = adapter?.items?.getOrNull(vp.currentItem)
            if (item != null) {
                logVerbose(TAG, "upd current item = ${item.name}")
                currentFileItem = item
                view?.findViewById<AppCompatTextView>(ViewIds.fileNameText)?.text = item.name
            }
        }
    }

    private fun preparePlayer(playerView: PlayerView?, uri: Uri) {
        val mediaItem = MediaItem.Builder().setUri(uri).setMediaId(currentFileItem!!.name).build()
        // If the same playback properties are already loaded into an attached player, the method
        // only resumes. Otherwise it detaches and stops the player, reattaches it, loads the item,
        // seeks to the stored window and position, and prepares it.
        if (playerView?.player != null && player!!.currentMediaItem != null && player!!.currentMediaItem!!.playbackProperties == mediaItem.playbackProperties) {
            player!!.play()
        } else if (playerView != null) {
            playerView.player = null
            player!!.stop()
            playerView.player = player
            player!!.setMediaItem(mediaItem)
            player!!.playWhenReady = autoPlay
            player!!.seekTo(currentWindow, currentPosition)
            player!!.prepare()
            logVerbose(TAG, "prepare $uri")
        }
    }

    private fun releasePlayer() {
        player?.let { exoPlayer ->
            autoPlay = exoPlayer.playWhenReady
            currentPosition = exoPlayer.currentPosition
            currentWindow = exoPlayer.currentWindowIndex
            exoPlayer.release()
            player = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Fullscreen and free rotation last only while this screen is resumed. onPause switches
        // fullscreen back off and locks portrait.
        requireActivity().window.enableFullscreen()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.disableFullscreen()
        requireActivity().requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onStop() {
        super.onStop()
        // Only pauses here. The player is released in onDestroy.
        player?.pause()
    }

    override fun onDestroy() {
        // The player is released before super, and any pending stream-link request is disposed.
        releasePlayer()
        subscription?.dispose()
        view?.findViewById<ViewPager2>(ViewIds.viewPager)?.unregisterOnPageChangeCallback(pageChangeListener)
        super.onDestroy()
    }

    override fun onVisibilityChange(visibility: Int) {
        // GONE hides the fragment's controls, and any other visibility shows them.
        if (visibility == View.GONE) {
            hideControls()
        } else {
            showControls()
        }
    }
}
