/*
 * Shows the files home list and manages what sits around it: the add-file button, the toolbar
 * title, the select controls and the action mode used for multiple selection. The app bar offset
 * and bottom-nav offset listeners are attached in onViewReady and removed in onDestroyView. Both
 * listeners recompute the button's translationY from the current heights and from scrollOffset. A
 * tap on an item puts that single item in selectedFileItems and opens the action sheet. The button
 * opens an add sheet whose folder, media and picker choices act on currentPath. The empty or
 * non-empty state decides whether the header and select button are shown and whether nested
 * scrolling is measured again.
 */
package com.evsatro.evsatro.ui.files

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.OneShotPreDrawListener
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.files.download.DownloadFragmentArgs
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.files.utils.isEbookAdobe
import com.evsatro.evsatro.ui.files.utils.isImage
import com.evsatro.evsatro.ui.files.utils.isVideo
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.FileContracts.OpenMultipleDocumentsContract
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.vestel.cloud.R

class FilesHomeFragment : FilesBaseFragment(), AppBarLayout.OnOffsetChangedListener {

    /**
     * Filled in onToolbarAttached and null until then.
     */
    private var titleView: TextView? = null
    private var searchView: View? = null
    private var selectView: View? = null
    private var actionDotsView: View? = null
    private var actionSelectView: View? = null

    /**
     * Last app bar offset: 0 when the app bar is fully expanded, negative as it collapses; also
     * reused to scroll the list back when action mode starts.
     */
    private var scrollOffset = 0
    /**
     * Ignores the reported value and recomputes the button position from the current heights, so
     * both listeners place it the same way.
     */
    private val bottomNavOffsetListener: (Float) -> Unit = {
        view?.findViewById<FloatingActionButton>(ViewIds.filesFab)?.translationY = getViewModel()
    }
    /**
     * Registered when the fragment is constructed, as the Activity Result API requires; picked
     * URIs upload into whatever currentPath is when the result arrives, in UPDATE overwrite mode.
     */
    private val filePickerLauncher = registerForActivityResult(
        OpenMultipleDocumentsContract()
    ) { uris ->
        FilesHelper.uploadFilesFromUrisWithStatusMonitoring(uris.toList(), currentPath, FileUploader.OverwriteMode.UPDATE)
    }
    override val navVisible: Boolean? = true
    override val actionModeLayoutRes = R.layout.action_mode_files
    override val toolbarLayoutRes = R.layout.toolbar_files

    /**
     * The subtraction applies to the whole chained sum, e.g. nav 56 + app bar 64 + offset -20 -
     * collapsed 0 = 100, giving -100 so the button sits 100px up; needs bottomNavBehavior set.
     */
    private fun getViewModel(): Float = -(
            getBottomNavHeight()
                .plus(getAppBarHeight())
                .plus(scrollOffset)
                    - bottomNavBehavior!!.getCollapsedHeight()
            ).toFloat()

    /**
     * Back from the home list closes this activity and every activity below it in the same task.
     */
    override fun navigateBack() {
        requireActivity().finishAffinity()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        scrollOffset = verticalOffset
        view?.findViewById<FloatingActionButton>(ViewIds.filesFab)?.translationY = getViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so queued navigation is applied before the base fragment
        // sets itself up.
        navActivityVM.applyPendingNavigation(findNavController())
        super.onCreate(savedInstanceState)
    }

    override fun onToolbarAttached(toolbar: Toolbar) {
        titleView = toolbar.findViewById(R.id.toolbar_title)
        searchView = toolbar.findViewById(R.id.toolbar_search)
        selectView = toolbar.findViewById(R.id.toolbar_select)

        searchView!!.setVisible(false)
        // Search is hidden and has no action
        searchView!!.setOnClickListener {
        }
        // Starts multiple-choice mode on the adapter; the button is only visible when the state is
        // NOT_EMPTY.
        selectView!!.setOnClickListener {
            adapter.itemInteractionController!!.setMultipleChoiceMode(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Configures the shared root (nav shown, toolbar collapsed, scrollable) before the base
        // class inflates the view.
        rootFragment.setNavHidden(false)
        rootFragment.setToolbarCollapsed(true)
        rootFragment.setScrollable(true)
        rootFragment.setupNavigation(requireParentFragment().requireView())
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        appBarLayout?.addOnOffsetChangedListener(this)
        bottomNavBehavior?.addOffsetListener(bottomNavOffsetListener)
        // Replaces any earlier selection with just the tapped item, keyed by path, so the action
        // sheet acts on one file.
        adapter.onItemClick = {
            selectedFileItems.clear()
            selectedFileItems[it.path] = it
            showActionSheet()
        }
        // Despite the method name, this only offers to cancel a pending download or upload.
        adapter.onMenuClick = {
            showRenameDialog(it)
        }

        // FAB click
        this.view?.findViewById<FloatingActionButton>(ViewIds.filesFab)!!.setOnClickListener {
            // Opens the add sheet (folder, media, file picker).
            updateSortLabel()
        }
        // Posted to run after work already queued on the bottom nav's message queue.
        bottomNavView?.post { showFab() }
        // Initial visibility from the current state; onStateChanged keeps it in sync afterwards.
        this.view?.findViewById<View>(ViewIds.filesHeader)?.setVisible(
            state === State.NOT_EMPTY
        )
        this.selectView?.setVisible(
            state === State.NOT_EMPTY
        )
    }

    override fun onDestroyView() {
        bottomNavBehavior?.removeOffsetListener(bottomNavOffsetListener)
        appBarLayout?.removeOnOffsetChangedListener(this)

        super.onDestroyView()
    }

    override fun onPathChanged() {
        super.onPathChanged()
        if (isAdded) updateEmptyState()
    }

    override fun onStateChanged(oldState: State, newState: State) {
        super.onStateChanged(oldState, newState)
        // Visibility is touched only on a real change, while the reload or nav reset below runs on
        // every call.
        if (oldState !== newState) {
            this.view?.findViewById<LinearLayoutCompat>(ViewIds.filesHeader)?.setVisible(
                newState === State.NOT_EMPTY
            )
            this.selectView?.setVisible(
                newState === State.NOT_EMPTY
            )
        }
        // NOT_EMPTY measures nested scrolling again; EMPTY forces nav controls visible; any other
        // state does nothing more.
        if (newState === State.NOT_EMPTY) {
            reloadCurrentPath()
        } else if (newState === State.EMPTY) {
            showNavControls(true, 0)
        }
    }

    override fun onActionModeStarted() {
        super.onActionModeStarted()
        val customView = rootFragment.getActionMode()?.customView

        actionSelectView = customView?.findViewById<View>(R.id.action_mode_select)
        actionSelectView!!.setOnClickListener {
            // Toggle: if not every item is selected, select them all and mirror each into the map
            // by path, e.g. 3 of 5 becomes 5 entries; otherwise deselect all, leaving the map
            // empty.
            selectedFileItems.clear()
            if (adapter.itemInteractionController!!.getSelectedCount() !=
                adapter.items.size
            ) {
                adapter.setAllSelected(true)
                for (fileItem in adapter.items) {
                    selectedFileItems[fileItem.path] = fileItem
                }
            } else {
                adapter.setAllSelected(false)
            }
            updateSelectionCount(adapter.itemInteractionController!!.getSelectedCount())
            actionDotsView!!.isEnabled =
                adapter.itemInteractionController!!.getSelectedCount() != 0
        }
        // Only applies when the list scrolls nested. It scrolls by -scrollOffset (offset -20 gives
        // scrollBy 20), unless the bottom nav is showing and the last item is visible. In that
        // case it scrolls by the app bar height just before the next draw.
        view?.findViewById<RecyclerView>(ViewIds.filesList)?.let {
            if (!it.isNestedScrollingEnabled) return@let
            val layoutManager = it.layoutManager as LinearLayoutManager
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            if (bottomNavBehavior!!.isBottomNavHidden().not()) {
                val adapter = it.adapter!!
                if (lastVisibleItem != adapter.itemCount - 1) {
                    it.scrollBy(0, -scrollOffset)
                } else {
                    OneShotPreDrawListener.add(it, ScrollOnPreDraw(it, it, this))
                }
            } else {
                it.scrollBy(0, -scrollOffset)
            }
        }
        // Throws if the action-mode layout lacks the dots view.
        actionDotsView = customView?.findViewById<View>(R.id.action_mode_dots)!!
        actionDotsView!!.isEnabled =
            adapter.itemInteractionController!!.getSelectedCount() != 0
        actionDotsView!!.setOnClickListener {
            showActionSheet()
        }
    }

    /**
     * One-shot pre-draw task that scrolls the list by the full app bar height.
     */
    internal class ScrollOnPreDraw(
        private val view: View,
        private val recycler: RecyclerView,
        private val fragment: FilesHomeFragment,
    ) : Runnable {

        override fun run() {
            recycler.scrollBy(0, fragment.getAppBarHeight())
        }
    }

    /**
     * Clearing actionDotsView stops onSelectionChanged from updating it after the mode is gone.
     */
    override fun onActionModeClosed() {
        super.onActionModeClosed()

        // Leave multiple choice mode
        adapter.itemInteractionController!!.setMultipleChoiceMode(false)

        actionDotsView = null
    }

    override fun onSelectAllChanged(selected: Boolean) {
        super.onSelectAllChanged(selected)
        // On entering select-all the map is emptied here; the action-mode select button refills
        // it.
        if (selected) selectedFileItems.clear()
        setActionMode(selected)
        updateSelectionCount(adapter.itemInteractionController!!.getSelectedCount())
        // The button is hidden while selecting and shown again, posted, when selection ends.
        if (selected) {
            view?.findViewById<FloatingActionButton>(ViewIds.filesFab)
                ?.setVisible(false)
        } else {
            bottomNavView?.post { showFabDelayed() }
        }
    }

    override fun onSelectionChanged(
        inProgress: Boolean, selectedCount: Int, prev: Any?, new: Any?,
    ) {
        super.onSelectionChanged(inProgress, selectedCount, prev, new)
        // Guarded because actionDotsView is null outside action mode.
        if (actionDotsView != null) {
            actionDotsView!!.isEnabled =
                adapter.itemInteractionController!!.getSelectedCount() != 0
        }
        updateSelectionCount(adapter.itemInteractionController!!.getSelectedCount())
    }

    private fun showFab() {
        view?.findViewById<FloatingActionButton>(ViewIds.filesFab)
            ?.setVisible(true)
    }

    private fun showFabDelayed() {
        view?.findViewById<FloatingActionButton>(ViewIds.filesFab)
            ?.setVisible(true)
    }

    override fun onFileClicked(view: View?, position: Int, fileItem: FileItem, id: String) {
        // Kotlin's Boolean `or` evaluates both checks. Media opens in the preview screen. A file
        // with no local copy goes to the download screen, and so does a local Adobe ebook. Any
        // other local file is opened directly. The click is logged on every path.
        if (fileItem.isImage() or fileItem.isVideo()) {
            val bundle = bundleOf("current_media_file_item" to fileItem)
            findNavController().navigate(R.id.fragment_files_media_preview, bundle)
        } else {
            if (fileItem.getFile() == null) {
                findNavController().navigate(
                    R.id.fragment_download_file, DownloadFragmentArgs(fileItem).toBundle()
                )
            } else {
                if (fileItem.isEbookAdobe()) {
                    findNavController().navigate(
                        R.id.fragment_download_file,
                        DownloadFragmentArgs(fileItem).toBundle()
                    )
                } else {
                    openFile(fileItem.getFile())
                }
            }
        }
        ItemListAnalytics.logEvent("files_file_click", null)
    }

    private fun updateEmptyState() {
        // Root "/" shows the app's files title; otherwise the last segment, e.g. "/Docs/Reports"
        // gives "Reports", goes through abbreviateName. Called only while added, since
        // requireContext throws otherwise.
        titleView?.text =
            if (currentPath == "/") requireContext().getString(R.string.l_files_filesTitle)
            else FilesHelper.abbreviateName(currentPath.substringAfterLast("/"))
    }

    private fun showRenameDialog(item: FileItem) {
        // Only items with a download or upload operation get a dialog.
        when (item.operation) {
            is OperationDownload -> {
                DialogHelper.showYesNoDialog(
                    activity, getString(R.string.l_files_cancelDownloadingFile),
                    callback = CancelDownloadCallback(item)
                )
            }

            is OperationUpload -> {
                DialogHelper.showYesNoDialog(
                    activity, getString(R.string.l_files_cancelUploadingFile),
                    callback = CancelUploadCallback(item)
                )
            }

            else -> {}
        }
    }

    private fun updateSortLabel() {
        // Each call shows a new sheet. Each choice logs an event, then creates a folder, opens
        // add-media with the current path or launches the picker for any MIME type.
        activity?.let {
            val filesActionSheet = FilesAddActionSheet()
            filesActionSheet.show(it.supportFragmentManager, "FilesFabActionSheet")
            filesActionSheet.createFolderCallback = {
                ItemListAnalytics.logEvent("file_addfolder_click", null)
                showCreateFolderDialog(currentPath)
            }
            filesActionSheet.scanCallback = {
                ItemListAnalytics.logEvent("files_addphotosorvideos_click", null)
                val bundle = bundleOf("path_to_upload" to currentPath)
                findNavController().navigate(R.id.fragment_add_media, bundle)
            }
            filesActionSheet.uploadCallback = {
                ItemListAnalytics.logEvent("file_addfile_click", null)
                filePickerLauncher.launch("*/*")
            }
        }
    }

    private class CancelDownloadCallback(val item: FileItem) : DialogHelper.DialogCallback {

        override fun onConfirm() {
            // A download still PROCESSING is cancelled; otherwise the offline copy is removed.
            if (item.offlineStatus === FileItem.OfflineStatus.PROCESSING)
                FileManager.downloader.cancelDownload(item)
            else
                FileManager.offlineManager.removeFile(item)
        }

        override fun onCancel() {}
    }

    private class CancelUploadCallback(val item: FileItem) : DialogHelper.DialogCallback {

        override fun onConfirm() {
            // Cancels the upload by path.
            FileManager.uploader.cancelUpload(item.path)
        }

        override fun onCancel() {}
    }

    private fun reloadCurrentPath() {
        // Posted so the list has laid out its new content before its scroll range is measured.
        view?.findViewById<RecyclerView>(ViewIds.filesList)?.post(::updateNestedScrolling)
    }

    private fun updateNestedScrolling() {
        val recycler = view?.findViewById<RecyclerView>(ViewIds.filesList) ?: return
        // Nested scrolling stays on only if the content is taller than the space left after the
        // app bar, the bottom nav and each visible bar (widgetHeight each). For example, 1800 -
        // 150 - 150 - 100 = 1400, so content of 1200 turns it off and shows nav controls. A range
        // of 0 or less leaves everything unchanged.
        val contentHeight = recycler.computeVerticalScrollRange()
        if (contentHeight <= 0) return

        val h1 = view?.findViewById<View>(ViewIds.filesHeader)?.let {
            if (it.isVisible) widgetHeight else 0
        } ?: 0
        val h2 = view?.findViewById<View>(ViewIds.filesSecondaryBar)?.let {
            if (it.isVisible) widgetHeight else 0
        } ?: 0

        val needsNested =
            contentHeight > getNavContentHeight() - getAppBarHeight() - getBottomNavHeight() - h1 - h2
        view?.findViewById<RecyclerView>(ViewIds.filesList)!!.isNestedScrollingEnabled = needsNested
        if (!needsNested) {
            showNavControls(true, 0)
        }
    }
}
