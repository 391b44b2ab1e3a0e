/*
 * Full-screen pager over the same paged photo flow as the screen it came from. An album in the
 * arguments takes precedence, otherwise the timeline type picks the flow. The first time pages
 * arrive, a one-shot listener jumps to the tapped photo, or to a clamped position if that photo is
 * not found. Whenever a video page is shown, its stream link is fetched and played in a single
 * reused ExoPlayer. onDestroyView releases the fetch, the listener and the player.
 */
package com.evsatro.evsatro.ui.photos.preview

import android.os.Bundle
import android.view.View
import androidx.core.net.toUri
import androidx.navigation.fragment.findNavController
import androidx.paging.PagingData
import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.utils.TimelineType
import com.evsatro.evsatro.ui.utils.collectLatestWhenStarted
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.vestel.cloud.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.Flow

/**
 * Full-screen viewer: the photos of the list it was opened from (an album, the timeline, the
 * filtered timeline or search results), one a page, starting at the photo tapped. A video page
 * plays the photo's stream link; "more" opens the photo actions for the photo shown.
 */
class PreviewFragment : PhotosBaseFragment() {

    override val stubLayoutRes get() = R.layout.fragment_photos_preview
    override val navVisible: Boolean? get() = false
    override val isToolbarHidden: Boolean get() = true

    /**
     * LazyThreadSafetyMode.NONE assumes the arguments are only read on the main thread.
     */
    private val args by lazy(LazyThreadSafetyMode.NONE) { PreviewFragmentArgs.fromBundle(requireArguments()) }
    /**
     * Set once the starting page has been chosen, so later page loads do not move the pager back.
     */
    private var positioned = false
    private var player: SimpleExoPlayer? = null
    private var streamDisposable: Disposable? = null
    private var pagesListener: (() -> Unit)? = null

    /**
     * The second and third callbacks both close the viewer.
     */
    val adapter = PhotoAdapter({ }, { findNavController().navigateUp() }, { _, _, _ -> findNavController().navigateUp() })

    /**
     * Null once the view is gone, which makes currentItem null as well.
     */
    private val pager get() = view?.findViewById<ViewPager2>(R.id.preview_pager)

    /** The photo on the page shown, if it is loaded. */
    val currentItem: PhotoItem?
        get() = pager?.currentItem?.let { if (it < adapter.itemCount) adapter.peek(it) else null }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.preview_pager)
        pager.adapter = adapter
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Pauses before switching, so a video left on the previous page stops playing.
                player?.pause()
                currentItem?.let { if (it.mediaType == PhotoItem.MediaType.VIDEO) playVideo(it, position) }
            }
        })
        view.findViewById<View>(R.id.preview_back).setOnClickListener { findNavController().navigateUp() }
        view.findViewById<View>(R.id.preview_more).setOnClickListener {
            val item = currentItem ?: return@setOnClickListener
            // The action sheet acts on the selection, so it is reset to just the photo being
            // shown.
            selectedPhotoItems.clear()
            selectedPhotoItems[item.id] = item
            showPhotosSheet(true, args.albumItem)
        }
        val listener: () -> Unit = {
            if (!positioned && adapter.itemCount > 0) {
                positioned = true
                // Snapshot entries are null for pages not yet loaded, so the tapped photo is found
                // only if it is already among the loaded items.
                val index = adapter.snapshot().indexOfFirst { it?.id == args.photoItem?.id }
                // Fallback clamp: for example, photoPosition 50 with 20 items gives 19, and -3
                // gives 0.
                val start = if (index >= 0) index else args.photoPosition.coerceIn(0, adapter.itemCount - 1)
                pager.setCurrentItem(start, false)
                // playVideo disposes any earlier fetch, so if the page callback also fires, only
                // the latest request plays.
                currentItem?.let { if (it.mediaType == PhotoItem.MediaType.VIDEO) playVideo(it, start) }
            }
        }
        // Kept so onDestroyView can remove it, because the adapter field outlives the view the
        // listener points at.
        pagesListener = listener
        adapter.addOnPagesUpdatedListener(listener)
        // collectLatest cancels the previous submission when a new PagingData arrives.
        photosFlow().collectLatestWhenStarted(viewLifecycleOwner) { adapter.submitData(it) }
    }

    private fun photosFlow(): Flow<PagingData<PhotoItem>> {
        val album = args.albumItem
        return when {
            album != null -> albums.createPagingAlbumContentFlow(album.id)
            args.timelineType == TimelineType.FILTERED -> rootVM.timelineFilteredFlow
            args.timelineType == TimelineType.SEARCH -> rootVM.searchPhotosFlow
            else -> rootVM.timelineFlow
        }
    }

    /** Fetches the video's stream link and plays it in the page's player view. */
    private fun playVideo(item: PhotoItem, position: Int) {
        // Dropping the earlier fetch stops a late reply from playing the video of a page already
        // swiped away.
        streamDisposable?.dispose()
        streamDisposable = timeline.getStreamLink(item)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ content ->
                val url = content.dataUrl ?: return@subscribe
                // One player is created lazily and reused for every video page.
                val exoPlayer = player ?: SimpleExoPlayer.Builder(requireContext()).build().also { player = it }
                // The page is found by its "View<position>" tag; if it is not laid out, the player
                // is still prepared but attached to no view.
                view?.findViewWithTag<View>("View$position")
                    ?.findViewById<PlayerView>(R.id.preview_exoplayer_view)?.player = exoPlayer
                exoPlayer.setMediaItem(MediaItem.fromUri(url.toUri()))
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }, { App.getInstance().onOperationFailed(it, "getting stream link") })
    }

    /**
     * Disposes the fetch and releases the player before super, and removes the listener, since the
     * adapter stays with the fragment across view recreation.
     */
    override fun onDestroyView() {
        streamDisposable?.dispose()
        pagesListener?.let { adapter.removeOnPagesUpdatedListener(it) }
        pagesListener = null
        player?.release()
        player = null
        super.onDestroyView()
    }
}
