/*
 * Builds a new album from a name and a set of photos. Photos chosen in the picker come back
 * through selectedPhotoItems when the fragment resumes. They are merged into DeletePhotoAdapter
 * without duplicates, sorted by creation date and shown in a grid whose span count follows
 * GridSpanController. A summary bar shows the count and date range while the list is not empty,
 * and each row's delete action removes one photo. The toolbar confirm hands the name and list to
 * addItemsToAlbum, and an AddToAlbum loading state then opens the album view.
 */
package com.evsatro.evsatro.ui.photos.albums.create

import android.animation.ValueAnimator
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.ActivityUtils
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation
import com.evsatro.evsatro.ui.photos.utils.GridSpanController
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R
import java.util.Comparator

class CreateAlbumFragment : PhotosBaseFragment() {
    override val toolbarLayoutRes = R.layout.toolbar_title_back_confirm
    private val contentLayoutRes = R.layout.fragment_album_create
    override val stubLayoutRes = contentLayoutRes
    /**
     * Created on first use with no locking. Each row's delete action calls onDeleteItem.
     */
    private val adapter by lazy(LazyThreadSafetyMode.NONE) { DeletePhotoAdapter(::onDeleteItem) }
    /**
     * Set when the picker opens or from the add_photos_on_start argument, and cleared on every
     * resume, so picker results are merged only on the resume that follows.
     */
    private var addPhotosOnStart = false
    override val onBackPressed get() = onBackPressedCallback

    protected val onBackPressedCallback = ::onBack

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.l_albums_newAlbum)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener { onBack() }
        toolbar.findViewById<View>(R.id.toolbar_confirm)?.setOnClickListener { createAlbum() }
    }

    private fun onBack() {
        // When clearBackStack is set, back goes to home through the action instead of popping to
        // the previous destination.
        if (clearBackStack) {
            findNavController().navigate(R.id.action_create_album_to_home)
        } else {
            findNavController().navigateUp()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPhotosOnStart = arguments?.getBoolean("add_photos_on_start") ?: false
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        requireView().findViewById<FrameLayout>(ViewIds.add_photos_button)
            .setOnClickListener { openPhotoPicker() }

        val context = requireContext()
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recycler_view)

        // The lambda forwards each span count the controller reports to setSpanCount.
        spanChangeDetector = GridSpanController(context, recyclerView) { setSpanCount(it) }

        requireView().findViewById<View>(ViewIds.photos_section)
            .setVisible(true)
        requireView().findViewById<AppCompatTextView>(ViewIds.photos_title)?.setVisible(true)
        // layoutManager must be assigned before setSpanCount runs, because setSpanCount writes to
        // it.
        layoutManager = GridLayoutManager(context, spanChangeDetector.spanCount)
        recyclerView.layoutManager = layoutManager
        setSpanCount(layoutManager.spanCount)

        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        // Stretch the line under the album name while the field has focus
        requireView().findViewById<FontEditText>(ViewIds.album_name_edit)
            .setOnFocusChangeListener { _, hasFocus ->
                val animator = ValueAnimator.ofFloat(
                    if (hasFocus) 0f else 1f,
                    if (hasFocus) 1f else 0f
                )
                // The view is looked up again on each frame because the fragment view may be gone
                // before the 250 ms animation ends. The underline scales from 0 to 1 on focus and
                // from 1 to 0 on blur.
                animator.addUpdateListener {
                    this.view?.findViewById<View>(ViewIds.album_name_underline)?.scaleX = it.animatedValue as Float
                }
                animator.duration = 250L
                animator.start()
            }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change can alter the span count the controller reports, so the count is
        // applied again here.
        setSpanCount(spanChangeDetector.spanCount)
    }

    override fun onResume() {
        super.onResume()
        updateSelectionBar()
        // Photos chosen in the picker are added once we are back here
        if (addPhotosOnStart && selectedPhotoItems.isNotEmpty()) {
            addPhotos(selectedPhotoItems.values.toList())
        }
        // This is cleared even when nothing was picked, so an ordinary later resume does not merge
        // a selection again.
        addPhotosOnStart = false
    }

    private fun openPhotoPicker() {
        addPhotosOnStart = true
        findNavController().navigate(R.id.fragment_picker)
    }

    private fun addPhotos(list: List<PhotoItem>) {
        var notify = false
        list.forEach {
            // contains uses PhotoItem equality, so a photo already present is skipped. For
            // example, with three picks of which one is present, two are added.
            if (!adapter.items.contains(it)) {
                adapter.items.add(it)
                notify = true
            }
        }
        if (notify) {
            adapter.apply {
                // The list is sorted ascending by createdAt, and updateSelectionBar reads the
                // first and last items as the ends of the range.
                items.sortWith(PhotoDateComparator())
                notifyDataSetChanged()
            }
            updateSelectionBar()
        }
        // The shared selection is emptied even when every pick was a duplicate, so the next picker
        // visit starts empty.
        selectedPhotoItems.clear()
    }

    private fun updateSelectionBar() {
        // Both ends of the list are read only when it has at least one item. With a single photo,
        // both ends are the same item.
        if (adapter.items.size > 0) {
            view?.findViewById<LinearLayoutCompat>(ViewIds.photos_info_layout)?.setVisible(true)
            view?.findViewById<AppCompatTextView>(ViewIds.photos_count_text)
                ?.text = ", ${
                getQuantityString(
                    R.plurals.a_common_photosCount,
                    adapter.items.size
                )
            }"
            view?.findViewById<AppCompatTextView>(ViewIds.photos_date_range_text)?.apply {
                adapter.items.let {
                    // After sorting, the last item has the latest createdAt and is passed first,
                    // while the earliest is passed second.
                    text = TimelineDateFormatter.formatRange(
                        it[it.size - 1].createdAt,
                        it[0].createdAt
                    )
                }
            }
        } else {
            view?.findViewById<LinearLayoutCompat>(ViewIds.photos_info_layout)?.setVisible(false)
        }
    }

    private fun setSpanCount(spanCount: Int) {
        // The span count also serves as the adapter's display mode.
        adapter.mode = spanCount
        layoutManager.spanCount = spanCount
        // requestLayout, followed by the decoration invalidation in refreshRecyclerView, makes the
        // new column count and spacing take effect.
        layoutManager.requestLayout()
        refreshRecyclerView()
    }

    private lateinit var spanChangeDetector: GridSpanController
    private lateinit var layoutManager: GridLayoutManager

    private fun refreshRecyclerView() {
        val recyclerView = view?.findViewById<RecyclerView>(ViewIds.recycler_view)
        recyclerView?.invalidateItemDecorations()
        recyclerView?.invalidate()
    }

    private fun onDeleteItem(item: PhotoItem) {
        // The index is read before removal so notifyItemRemoved targets the right row. An item not
        // in the list gives -1, and then nothing is notified.
        val i = adapter.items.indexOf(item)
        adapter.items.remove(item)
        if (i >= 0) adapter.notifyItemRemoved(i)

        updateSelectionBar()
    }

    private fun createAlbum() {
        ActivityUtils.hideKeyboardFromFocus(requireActivity())

        val text = view?.findViewById<FontEditText>(ViewIds.album_name_edit)?.text
        // The name and the current photo list go to addItemsToAlbum. Navigation to the new album
        // happens later, in handleLoading.
        addItemsToAlbum(text.toString(), adapter.items)
    }

    override fun handleLoading(status: Resource.Loading<PhotoOperation>) {
        super.handleLoading(status)
        val operation = status.value
        // Only an AddToAlbum operation navigates. Its tag is cast to AlbumItem and passed to the
        // album screen as album_item.
        when (operation) {
            is PhotoOperation.AddToAlbum -> {
                // album view
                findNavController().navigate(
                    R.id.action_create_album_to_open_album,
                    bundleOf("album_item" to status.tag as AlbumItem)
                )
            }
            else -> {}
        }
    }

    class PhotoDateComparator : Comparator<PhotoItem> {
        override fun compare(o1: PhotoItem, o2: PhotoItem): Int {
            // compareValues orders a null createdAt before any non-null one, so such photos sort
            // to the front.
            return compareValues(o1.createdAt, o2.createdAt)
        }
    }

    companion object {

    }
}
