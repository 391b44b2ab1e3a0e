/*
 * Shows the device's local media in a grid where the user ticks items to upload into a destination
 * folder. onViewCreated wires the grid layout, the media adapter and a multiselect
 * SelectionManager. onStart fills the adapter from MediaSyncSource. Each selection change updates
 * selectedPaths and refreshes the toolbar subtitle and confirm button. Confirming queues every
 * selected path for upload into pathToUpload and then leaves the screen through the nav
 * controller. The toolbar views come from setupToolbar, and updateSelectionCount reaches them
 * through safe calls, so it does nothing to them while they are unset.
 */
package com.evsatro.evsatro.ui.files

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.PermissionHelper
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.evsatro.ui.photos.grid.PhotoGridAdapter
import com.evsatro.evsatro.ui.photos.grid.PhotoGridLayout
import com.evsatro.evsatro.ui.photos.timeline.TimelineItemDecoration
import com.evsatro.evsatro.ui.utils.SelectionManager
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikelocalfs.LocalItem
import com.evsatro.cloudikelocalfs.media.MediaSyncSource
import com.vestel.cloud.R

class LocalMediaFragment : BaseFragment() {

    /**
     * Only the initial true value of showToolbar is assigned in this class.
     */
    override val isToolbarVisible: Boolean?
        get() = showToolbar
    override val toolbarLayoutRes: Int = R.layout.toolbar_two_lines_close_confirm
    override val contentLayoutRes: Int = R.layout.fragment_files_local_media
    /**
     * The denial message embeds the app name into the media-upload permission text.
     */
    override val permissionDeniedAction: () -> Unit = {
        PermissionHelper.showPermissionDenied(
            requireActivity(),
            getString(R.string.permissions__denied__mediaUpload, getString(R.string.app__name))
        )
    }

    // Атрибуты экрана
    private var showToolbar = true
    private var photoGridAdapter: PhotoGridAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    private var selectionManager: SelectionManager? = null
    /**
     * Paths kept alongside the SelectionManager state and read when uploading; being a set, adding
     * a path twice keeps one entry.
     */
    private val selectedPaths = mutableSetOf<String>()
    /**
     * Read on first access with no synchronisation; falls back to "/" when the argument is absent,
     * and requireArguments throws if the fragment has no arguments bundle.
     */
    private val pathToUpload by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getString("path_to_upload", "/")
    }

    // UI-элементы
    private var subtitleView: TextView? = null
    private var confirmButton: View? = null

    // Адаптер медиа
    private val mediaAdapter = MediaAdapter().apply {
        // Lets RecyclerView hold back restoring scroll state until the adapter has items, so a
        // restored position survives until onStart loads the list.
        stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    override fun setupToolbar(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.run {
            text = getString(R.string.files__uploadPhotos__title)
        }
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle)
        toolbar.findViewById<View>(R.id.toolbar_close)?.setOnClickListener {
            findNavController().d()
        }
        confirmButton = toolbar.findViewById(R.id.toolbar_confirm)
        confirmButton?.setOnClickListener { uploadSelectedMedia() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stops a multi-finger touch from being split across several grid cells.
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).setMotionEventSplittingEnabled(false)
        // Whenever the grid adapter reports a new column count, the layout is rebuilt through
        // applySpanCount.
        photoGridAdapter =
            PhotoGridAdapter(
                requireContext(),
                requireView().findViewById<RecyclerView>(ViewIds.recycler_view)
            ) { applySpanCount(columnCount = it) }
        // Must be created before applySpanCount runs, which dereferences layoutManager with !!.
        layoutManager = GridLayoutManager(
            requireContext(), photoGridAdapter!!.spanCount
        )
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).layoutManager = layoutManager
        applySpanCount(layoutManager!!.spanCount)

        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).adapter = mediaAdapter
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).addItemDecoration(TimelineItemDecoration())
        // With no item animator, selection changes redraw items without change animations.
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).itemAnimator = null

        selectionManager = SelectionManager(
            object : SelectionManager.SelectionListener {
                override fun onSelectionChanged(
                    isSelected: Boolean,
                    holder: View?,
                    viewType: Int,
                    item: Any?,
                    subItem: Any?
                ) {
                    // Only events with a non-negative view type and a sub-item count; the item is
                    // cast to LocalItem, so any other item type throws ClassCastException.
                    if (viewType >= 0 && subItem != null) {
                        if (isSelected) {
                            selectedPaths.add((item as LocalItem).path)
                        } else {
                            selectedPaths.remove((item as LocalItem).path)
                        }
                        // The shown count comes from the SelectionManager, not from
                        // selectedPaths.size.
                        val selectedCount = selectionManager!!.selectedCount()
                        updateSelectionCount(selectedCount)
                    }
                }

                override fun onItemClick(holder: View?, viewType: Int, item: Any?, subItem: Any?) {}
                override fun onSelectionModeChanged(enabled: Boolean) {}
            },
            mediaAdapter,
            multiselect = true, autoListOptional = false
        )
        // Sets the subtitle and confirm button state before the user has touched anything.
        val selectedCount = selectionManager!!.selectedCount()
        updateSelectionCount(selectedCount)
        mediaAdapter.setSelectionManager(selectionManager)
        selectionManager!!.setSelectionEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        runWithPermissions {
            // Runs on every start, so returning to the screen reloads the media list.
            mediaAdapter.setItems(MediaSyncSource.getMediaItems())
        }
    }

    /**
     * Example: columnCount 4 gives each view-type-1 item all 4 spans, a full row, while media
     * cells take 1 span each, four per row.
     */
    private fun applySpanCount(columnCount: Int) {
        mediaAdapter.applyLayout(PhotoGridLayout.forSpanCount(columnCount))
        val lm = layoutManager!!
        with(lm) {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Items of view type 1 take the whole row
                override fun getSpanSize(position: Int): Int {
                    return if (mediaAdapter.getItemViewType(position) == 1) {
                        columnCount
                    } else {
                        1
                    }
                }
            }
            spanCount = columnCount
            t()
        }
        view?.findViewById<RecyclerView>(ViewIds.recycler_view)?.v()
    }


    private fun updateSelectionCount(count: Int) {
        // A count of 0 disables confirm, so uploading needs at least one selected item.
        confirmButton?.isEnabled = count > 0

        subtitleView?.text = getString(R.string.files__localStorage__mediaSelectionFormat, count)
    }

    private fun uploadSelectedMedia() {
        // Copies the set into a list before handing it to the uploader; existing files are handled
        // with the UPDATE overwrite mode.
        val paths = selectedPaths.toList()
        FileManager.uploader.enqueueFilesFromPaths(paths, pathToUpload, FileUploader.OverwriteMode.UPDATE)
        findNavController().d()
    }

    companion object
}
