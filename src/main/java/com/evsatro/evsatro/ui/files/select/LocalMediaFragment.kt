/*
 * Grid screen for picking local media and uploading the chosen paths into a destination folder
 * taken from the arguments. Selection callbacks from an ItemInteractionController in
 * multiple-choice mode add or remove paths in selectedLocalItemsPath and refresh the toolbar.
 * GridSpanController feeds column counts to setColumnCount. onStart loads items once storage
 * permission is granted, and confirm starts the upload and leaves.
 */
package com.evsatro.evsatro.ui.files.select

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.tool.screenWidth
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.photos.timeline.SquareItemDecoration
import com.evsatro.evsatro.ui.photos.utils.GridSpanController
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikelocalfs.LocalFs
import com.evsatro.cloudikelocalfs.LocalItem
import com.vestel.cloud.R

class LocalMediaFragment : BaseFragment() {

    companion object {
        private const val KEY_UPLOAD_TO = "path_to_upload"
    }

    override val navVisible: Boolean? get() = selectionEnabled
    override val toolbarLayoutRes: Int = R.layout.toolbar_two_lines_close_confirm
    override val stubLayoutRes: Int = R.layout.fragment_files_local_media

    private var selectionEnabled = false

    private val selectedLocalItemsPath = mutableSetOf<String>()
    /**
     * Falls back to "/" when the arguments hold no path under KEY_UPLOAD_TO; requireArguments
     * throws if the fragment has no arguments.
     */
    private val currentPathToUpload by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getString(KEY_UPLOAD_TO, "/")
    }
    /**
     * PREVENT_WHEN_EMPTY holds back scroll-state restoration until the adapter has items, which
     * only arrive when onStart loads them.
     */
    private val adapter = LocalMediaAdapter().apply {
        setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY)
    }

    private val onPermDenied: () -> Unit = {
        Toasts.showError(
            requireActivity(),
            getString(R.string.l_notification_storagePermNotGranted),
            getString(R.string.l_notification_allowStoragePerm),
            { requestStoragePermission {} },
            5000L
        )
    }

    override val permissionDeniedAction: (() -> Unit)? get() = onPermDenied

    private var layoutManager: GridLayoutManager? = null
    private var columnCalculator: GridSpanController? = null
    private var interactionController: ItemInteractionController? = null

    private var subtitleView: TextView? = null
    private var confirmView: View? = null

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.l_files_uploadFilesTitle)
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle)
        toolbar.findViewById<View>(R.id.toolbar_close)?.setOnClickListener {
            findNavController().navigateUp()
        }
        confirmView = toolbar.findViewById<View>(R.id.toolbar_confirm)?.apply {
            setOnClickListener { onConfirmClick() }
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val rv = requireView().findViewById<RecyclerView>(ViewIds.recycler_view).apply {
            // Stops multi-touch events being split between children, so two items cannot take
            // touches at once.
            setMotionEventSplittingEnabled(false)
        }

        // setColumnCount dereferences layoutManager, which is assigned just below.
        columnCalculator = GridSpanController(requireContext(), rv) { columns ->
            setColumnCount(columns)
        }

        val lManager = GridLayoutManager(requireContext(), columnCalculator!!.spanCount).also {
            layoutManager = it
        }

        rv.apply {
            layoutManager = lManager
            // Applies the initial count too, so thumbnail size and span lookup match before the
            // first layout.
            setColumnCount(lManager.spanCount)
            setHasFixedSize(true)
            adapter = this@LocalMediaFragment.adapter
            addItemDecoration(SquareItemDecoration())
            itemAnimator = null
        }

        interactionController = ItemInteractionController(
            object : ItemInteractionController.SelectionListener {
                override fun onItemSelectionChanged(
                    isSelected: Boolean,
                    view: View?,
                    position: Int,
                    data: Any?,
                    extraData: Any?
                ) {
                    // Negative positions are ignored; the item's path is the selection key, so
                    // equal paths count once.
                    if (position >= 0) {
                        if (isSelected) selectedLocalItemsPath.add((data as LocalItem).path)
                        else selectedLocalItemsPath.remove((data as LocalItem).path)
                        updateSelectionUi()
                    }
                }

                override fun onItemClick(view: View?, position: Int, data: Any?, extraData: Any?) {}

                override fun onMultipleChoiceChanged(isMultipleChoice: Boolean) {}
            },
            adapter,
            true
        )
        // The fragment and this set can outlive the view, so paths left from a previous view are
        // dropped before the new controller starts.
        selectedLocalItemsPath.clear()
        adapter.setInteractionController(interactionController)
        interactionController!!.setMultipleChoiceMode(true)
        // Starts with confirm disabled and a zero count.
        updateSelectionUi()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the list is reloaded from LocalFs each time the screen starts
        // with permission granted.
        requestStoragePermission {
            adapter.setItems(LocalFs.listItems())
        }
    }

    /**
     * Thumb size is the integer share of the screen width, e.g. 1080 px over 4 columns gives 270
     * px.
     */
    private fun setColumnCount(columns: Int) {
        adapter.setThumbSize(screenWidth / columns)
        // Items of span type 1 take the whole row
        layoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 4 columns a date row returns 4 and each media item 1, giving four squares
                // per row.
                val isDateType = adapter.getItemViewType(position) == 1
                return if (isDateType) columns else 1
            }
        }
        layoutManager!!.spanCount = columns
        layoutManager!!.requestLayout()
        // Invalidating makes SquareItemDecoration recalculate for the new column count; the safe
        // call skips this when no view exists.
        view?.findViewById<RecyclerView>(ViewIds.recycler_view)?.invalidateItemDecorations()
    }

    /**
     * Confirm is enabled only while at least one path is selected; the subtitle shows the count in
     * both branches, zero included.
     */
    private fun updateSelectionUi() {
        if (selectedLocalItemsPath.size > 0) {
            confirmView?.isEnabled = true
            subtitleView?.text = getQuantityString(R.plurals.l_common_selected, selectedLocalItemsPath.size)
        } else {
            confirmView?.isEnabled = false
            subtitleView?.text = getQuantityString(R.plurals.l_common_selected, selectedLocalItemsPath.size)
        }
    }

    private fun onConfirmClick() {
        // Uploads a snapshot of the selected paths into currentPathToUpload with UPDATE overwrite
        // mode.
        FilesHelper.uploadFilesFromPathsWithStatusMonitoring(
            selectedLocalItemsPath.toList(),
            currentPathToUpload,
            FileUploader.OverwriteMode.UPDATE
        )
        findNavController().navigateUp()
    }
}
