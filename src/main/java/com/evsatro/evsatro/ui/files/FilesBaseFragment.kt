/*
 * Base fragment for browsing a remote folder tree: the current path lives in the shared
 * navActivityVM (selectPath when the fragment is a SelectBaseFragment, filesPath otherwise),
 * FilesBaseVM loads the folder's content, and FileListAdapter shows it. Most path changes go
 * through navigateTo, which saves the old folder's scroll position, clears the list, reloads,
 * rebuilds the breadcrumb bar and calls the onPathChanged hook. The state property drives what is
 * visible: the progress bar, the empty view or the list, restoring a saved scroll offset for each
 * path. Subclasses react through the open hooks at the end, such as onFileClicked,
 * onSelectionChanged and onStateChanged.
 */
package com.evsatro.evsatro.ui.files

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.files.adapter.FileListAdapter
import com.evsatro.evsatro.ui.files.adapter.FolderPathAdapter
import com.evsatro.evsatro.ui.files.select.SelectBaseFragment
import com.evsatro.evsatro.ui.files.utils.DividerItemDecoration
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.FolderData
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.ScrollInfo
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class FilesBaseFragment : FilesOpBaseFragment() {

    private val viewModel: FilesBaseVM by viewModels()

    override val stubLayoutRes: Int = R.layout.fragment_files
    /**
     * Goes up one segment per press, for example "/a/b" to "/a", and "/a" to "" which becomes "/".
     * At the root "/" (length 1) it leaves the screen instead.
     */
    override val onBackPressed: (() -> Unit)? = {
        if (currentPath.length > 1) {
            val newCurrentPath = currentPath.substringBeforeLast('/')
            navigateTo(if (newCurrentPath.isNotEmpty()) newCurrentPath else "/")
        } else {
            navigateBack()
        }
    }

    /**
     * PREVENT_WHEN_EMPTY keeps the RecyclerView from applying saved scroll state while the list is
     * still empty after a reset.
     */
    protected val adapter = FileListAdapter().apply {
        stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    /**
     * Read only by the state setter, where SEARCH suppresses the empty view.
     */
    private var mode = Mode.CLOUD

    // ------------------- Breadcrumbs --------------------------
    private val breadcrumbs = mutableListOf<FolderData>()
    private val breadcrumbAdapter = FolderPathAdapter()
    /**
     * LazyThreadSafetyMode.NONE skips locking, so the first access must not race across threads.
     */
    protected val widgetHeight by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(
            R.dimen.files_current_folder_widget_height
        )
    }

    // ------------------ Navigation ----------------------------
    // Path that was shown before the latest navigation
    private var lastPath = "/"

    /**
     * Kept in the activity-level view model rather than the fragment, so the folder survives
     * fragment recreation, and the select flow and the files screen each track their own path.
     */
    protected val currentPath: String
        get() = if (this is SelectBaseFragment) navActivityVM.selectPath else navActivityVM.filesPath

    protected fun navigateTo(value: String) {
        if (this is SelectBaseFragment) navActivityVM.selectPath = value
        else {
            navActivityVM.filesPath = value
            // Moving in the files screen drops every saved select-mode scroll position, so a later
            // select session starts each folder at the top.
            navActivityVM.selectScrollPositions.clear()
        }
        // Only a real folder change resets the screen: the old folder's scroll is saved if its
        // list was showing, then the list is emptied so the previous folder's items never flash
        // under the new path.
        if (value != lastPath) {
            if (state === State.NOT_EMPTY) saveScrollPosition(lastPath)
            state = State.LOADING
            adapter.updateItems(emptyList())
            adapter.notifyDataSetChanged()
        }
        // Updated even when unchanged, so the next call compares against the path now shown.
        lastPath = value
        reloadCurrentPath()
        updateBreadcrumbs()
        onPathChanged()
    }

    /**
     * Starts as ERROR so the first assignment of LOADING, EMPTY or NOT_EMPTY always runs the
     * visibility branch.
     */
    protected var state: State = State.ERROR
        set(value) {
            // View work runs only on an actual change, but onStateChanged below is called on every
            // assignment, including repeats of the same state.
            if (field !== value) {
                val loadingProgress = view?.findViewById<ContentLoadingProgressBar>(ViewIds.Id.loadingProgress)
                if (value === State.LOADING) {
                    loadingProgress?.alpha = 1f
                    loadingProgress?.show()
                } else {
                    loadingProgress?.alpha = 0f
                    loadingProgress?.hide()
                }
                // The empty view shows only for EMPTY outside SEARCH mode.
                view?.findViewById<FrameLayout>(ViewIds.Id.emptyView)?.setVisible(value === State.EMPTY && mode !== Mode.SEARCH)
                if (value === State.NOT_EMPTY) {
                    // The list is hidden while jumping to the stored position so the jump is not
                    // seen; a path with no saved entry starts at ScrollInfo(0, 0).
                    view?.findViewById<RecyclerView>(ViewIds.Id.filesList)?.visibility = View.INVISIBLE
                    val lastEntry = if (this is SelectBaseFragment) {
                        if (navActivityVM.selectScrollPositions.containsKey(currentPath)) {
                            navActivityVM.selectScrollPositions[currentPath]
                        } else ScrollInfo(
                            0,
                            0
                        )
                    } else {
                        if (navActivityVM.filesScrollPositions.containsKey(currentPath)) navActivityVM.filesScrollPositions[currentPath]
                        else ScrollInfo(
                            0,
                            0
                        )
                    }
                    (view?.findViewById<RecyclerView>(ViewIds.Id.filesList)?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                        lastEntry!!.position,
                        lastEntry.offset
                    )
                    view?.findViewById<RecyclerView>(ViewIds.Id.filesList)?.setVisible(true)
                } else {
                    view?.findViewById<RecyclerView>(ViewIds.Id.filesList)?.setVisible(false)
                }
            }
            // Called before field is overwritten, so the hook still receives the previous state.
            onStateChanged(field, value)
            field = value
        }

    private fun updateEmptyState() {
        val refreshing = view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.refreshLayout)
        state = when {
            // LOADING requires the view model to be busy, no items and a swipe layout that exists
            // and is not already spinning; during a pull-to-refresh the empty case falls through
            // to EMPTY, since the swipe spinner already shows progress.
            viewModel.isLoading && adapter.itemCount == 0 && refreshing?.isRefreshing() == false -> State.LOADING
            adapter.itemCount == 0 -> State.EMPTY
            else -> State.NOT_EMPTY
        }
    }

    private fun saveScrollPosition(apath: String) {
        val layoutManager =
            view?.findViewById<RecyclerView>(ViewIds.Id.filesList)?.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            // Stores the first visible row and its top edge in pixels, using 0 when that row's
            // view cannot be found, so the list can later reopen at the same spot.
            val pos = layoutManager.findFirstVisibleItemPosition()
            val offset = layoutManager.findViewByPosition(pos)?.top ?: 0
            val scrollInfo = ScrollInfo(pos, offset)
            if (this is SelectBaseFragment) navActivityVM.selectScrollPositions[apath] = scrollInfo
            else navActivityVM.filesScrollPositions[apath] = scrollInfo
        }
    }

    protected open fun navigateBack() {
        findNavController().popBackStack()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        this.view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.refreshLayout)?.let {
            it.setColorSchemeResources(R.color.refresh_indicator_color)
            // A pull-to-refresh goes through the overridable onRefresh, which by default reloads
            // the current path.
            it.setOnRefreshListener {
                onRefresh()
            }
        }

        adapter.itemInteractionController = (
            ItemInteractionController(
                object : ItemInteractionController.SelectionListener {
                    override fun onItemClick(view: View?, pos: Int, data: Any?, id: Any?) {
                        data as FileItem
                        // Folders navigate in place; files go to the subclass hook, with the item
                        // id cast to String.
                        if (data.isDirectory) {
                            navigateTo(data.path)
                        } else {
                            onFileClicked(view, pos, data, id as String)
                        }
                    }

                    override fun onItemSelectionChanged(
                        checked: Boolean,
                        view: View?,
                        pos: Int,
                        data: Any?,
                        id: Any?
                    ) {
                        // Negative positions are ignored; selected items are keyed by adapter id,
                        // so re-checking the same id replaces its entry.
                        if (pos >= 0) {
                            if (checked) selectedFileItems[id!!] = data as FileItem
                            else selectedFileItems.remove(id)
                            onSelectionChanged(checked, pos, data, id)
                        }
                    }

                    override fun onMultipleChoiceChanged(enabled: Boolean) {
                        onSelectAllChanged(enabled)
                    }
                },
                adapter
            ).apply { setInteractionEnabled(false) }
        )
        this.view!!.findViewById<RecyclerView>(ViewIds.Id.filesList).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.setHasFixedSize(true)
            it.adapter = adapter
            it.addOnScrollListener(scrollListener)
        }
        // Each emission replaces the adapter items and then recomputes state from the new count.
        viewModel.items.observe(viewLifecycleOwner) {
            adapter.updateItems(it)
            updateEmptyState()
        }

        // A fresh start loads the stored path directly. A restore goes through navigateTo, and
        // because lastPath starts as "/", restoring to "/a" also shows LOADING with an empty list.
        if (savedInstanceState == null) {
            reloadCurrentPath()
            updateBreadcrumbs()
            onPathChanged()
        } else navigateTo(savedInstanceState.getString(CURRENT_PATH)!!)

        this.view!!.findViewById<AppCompatTextView>(ViewIds.Id.sortByText)
            .setText(getString(R.string.a_common_sortBy, " "))
        this.view!!.findViewById<LinearLayoutCompat>(ViewIds.Id.sortButton).setOnClickListener {
            // After the sort preference changes, the label is refreshed and the folder reloaded so
            // the new order applies.
            showSortDialog {
                updateSortLabel()
                reloadCurrentPath()
            }
        }
        updateSortLabel()

        setupBreadcrumbs()
    }

    private fun updateSortLabel() {
        view?.findViewById<AppCompatTextView>(ViewIds.Id.sortTypeText)
            ?.setText(SortType.findLabelResByType(PreferencesStore.filesSortingType))
    }

    override fun onPause() {
        // Saved here so returning to this folder after leaving the screen reopens it at the same
        // row.
        saveScrollPosition(currentPath)
        super.onPause()
    }

    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(ViewIds.Id.filesList)?.removeOnScrollListener(scrollListener)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so the path is stored alongside the framework's own state.
        outState.putString(CURRENT_PATH, currentPath)
    }

    protected open fun onRefresh() {
        reloadCurrentPath()
    }

    protected open fun onStateChanged(oldState: State, newState: State) {}

    private fun reloadCurrentPath() {
        // On an error in a non-root folder the screen falls back to "/". When the finished path is
        // still current, the swipe spinner stops at once and the state is recomputed one second
        // later; the isActive check skips that update if the scope was cancelled in the meantime.
        viewModel.reloadRemoteDir(currentPath) { path: String, e: Throwable? ->
            if (e != null && path != "/") navigateTo("/")
            if (currentPath == path) {
                lifecycleScope.launch {
                    delay(1000)
                    if (isActive) updateEmptyState()
                }
                hideRefreshing()
            }
        }
        // The content is requested with the sort order from FilesHelper.
        viewModel.loadDirContent(currentPath, FilesHelper.getSortOrder())
    }

    private fun hideRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.refreshLayout)?.isRefreshing = false
    }

    override fun onResume() {
        super.onResume()
        updateEmptyState()
    }

    private fun showSortDialog(onChanged: () -> Unit) {
        val contentView = layoutInflater.inflate(R.layout.dialog_sort, null) as RadioGroup
        contentView.tag = true
        // The current preference is checked before the listener is attached, so this initial check
        // does not count as a change.
        contentView.check(SortType.findMenuIdByType(PreferencesStore.filesSortingType))

        val dialog = DialogHelper.showViewDialog(
            requireActivity(),
            contentView,
            getString(R.string.l_common_sortType),
            0,
            0
        )

        contentView.setOnCheckedChangeListener { _, checkedId ->
            val type = SortType.findTypeByMenuId(checkedId)
            // Picking the already active type does nothing and leaves the dialog open; any other
            // type is saved, applied and the dialog closed.
            if (type != PreferencesStore.filesSortingType) {
                PreferencesStore.filesSortingType = type
                onChanged()
                dialog?.dismiss()
            }
        }
    }

    /* ---------------- Breadcrumbs ------------------ */
    private fun setupBreadcrumbs() {
        val linearLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        val dividerItemDecoration = DividerItemDecoration(requireContext(), com.vestel.cloud.R.drawable.ic_current_folder_widget_separator)
        view?.findViewById<RecyclerView>(ViewIds.Id.folderPathList)?.layoutManager = linearLayoutManager
        view?.findViewById<RecyclerView>(ViewIds.Id.folderPathList)?.addItemDecoration(dividerItemDecoration)
        breadcrumbAdapter.itemInteractionController = (
            ItemInteractionController(object : ItemInteractionController.SelectionListener {
                override fun onItemClick(view: View?, pos: Int, data: Any?, id: Any?) {
                    // Breadcrumb taps are ignored during an action mode and when the tapped crumb
                    // is the current folder.
                    if (!isActionModeActive) {
                        val path = (data as FolderData).path.takeIf { it != currentPath }
                        if (path != null) {
                            navigateTo(path)
                        }
                    }
                }

                override fun onItemSelectionChanged(
                    checked: Boolean,
                    view: View?,
                    pos: Int,
                    data: Any?,
                    id: Any?
                ) {
                }

                override fun onMultipleChoiceChanged(enabled: Boolean) {}
            },
            breadcrumbAdapter
        ))
        view?.findViewById<RecyclerView>(ViewIds.Id.folderPathList)?.adapter = breadcrumbAdapter
    }

    private fun updateBreadcrumbs() {
        // Hidden only for FilesHomeFragment at the root, so that case builds no crumbs.
        view?.findViewById<View>(ViewIds.Id.folderPathList).setVisible(this !is FilesHomeFragment || currentPath != "/")
        if (view?.findViewById<View>(ViewIds.folderPathList).isVisible) {
            // FilesHomeFragment drops the last path segment from the crumbs, so "/a" gives just
            // the root crumb.
            val path = if (this is FilesHomeFragment) currentPath.substringBeforeLast('/') else currentPath
            var itemsCount = path.count { it == '/' }
            breadcrumbs.clear()
            breadcrumbs.add(
                FolderData(
                    getString(R.string.l_nav_files),
                    "/"
                )
            )
            // One placeholder per '/' lets the loop below fill slots by index from the end; "/a/b"
            // gives three slots: the root and two nulls.
            if (path.length > 1 && itemsCount >= 1) repeat(itemsCount) { breadcrumbs.add(FolderData(null, null)) }
            var temp = path
            // Walks segments right to left: for "/a/b", slot 2 becomes ("b", "/a/b"), then slot 1
            // becomes ("a", "/a"), then temp is "" and the loop stops, giving Files, a, b.
            while (temp.length > 1) {
                val offset = temp.lastIndexOf('/')
                val name = temp.substring(offset + 1, temp.length)
                breadcrumbs[itemsCount] = FolderData(name, temp)
                temp = path.substring(0, offset)
                itemsCount--
            }

            breadcrumbAdapter.folders = breadcrumbs
            view?.findViewById<RecyclerView>(ViewIds.Id.folderPathList)
                ?.scrollToPosition(breadcrumbAdapter.itemCount - 1)
        }

        // Posted so it runs after layout, when the first completely visible position reflects the
        // new crumbs.
        view?.findViewById<RecyclerView>(ViewIds.Id.folderPathList)?.post {
            view?.findViewById<View>(ViewIds.Id.folderPathList) ?: return@post
            val latestWidgetVisibilityState = view?.findViewById<View>(ViewIds.folderPathList).isVisible
            val scrolled = latestWidgetVisibilityState && isBreadcrumbsScrolled()
            // When the root crumb is scrolled off, the first item is padded, the fade overlay
            // shown and the start margin removed; otherwise the bar keeps a 16dp start margin.
            breadcrumbAdapter.firstItemPadded = scrolled
            breadcrumbAdapter.notifyDataSetChanged()
            view?.findViewById<View>(ViewIds.Id.fadeView).setVisible(scrolled)

            val rv = view?.findViewById<RecyclerView>(ViewIds.Id.folderPathList)!!
            rv.layoutParams = (rv.layoutParams as LinearLayoutCompat.LayoutParams).apply {
                marginStart = if (!scrolled) 16.dpToPx() else 0
            }
        }
    }

    private fun isBreadcrumbsScrolled(): Boolean =
        (view?.findViewById<RecyclerView>(ViewIds.Id.folderPathList)?.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() != 0

    /* ----------------- Adapter ------------------ */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Pull-to-refresh is enabled only while the first row is fully visible, so a downward
            // drag in mid-list scrolls instead of refreshing.
            view?.findViewById<SwipeRefreshLayout?>(ViewIds.Id.refreshLayout)?.let {
                (recyclerView.layoutManager as LinearLayoutManager).let { layoutManager ->
                    it.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                }
            }
        }
    }

    protected open fun onFileClicked(view: View?, pos: Int, fileItem: FileItem, id: String) {}

    protected open fun onSelectionChanged(checked: Boolean, pos: Int, data: Any?, id: Any?) {}

    protected open fun onPathChanged() {}

    protected open fun onSelectAllChanged(enabled: Boolean) {}

    /**
     * Browsing modes; in the code shown, only SEARCH changes behavior, by hiding the empty view.
     */
    protected enum class Mode { CLOUD, OFFLINE, SEARCH }
    /**
     * Ties each sort type's radio button id to the index stored in PreferencesStore and to its
     * label resource.
     */
    protected enum class SortType(val menuId: Int, val sortIndex: Int, val labelRes: Int) {
        NAME(R.id.sortName, 0, R.string.a_common_name),
        TYPE(R.id.sortType, 1, R.string.a_common_type),
        SIZE(R.id.sortSize, 2, R.string.a_common_size),
        MODIFIED(R.id.sortModified, 3, R.string.l_common_dateModified),
        CREATED(R.id.sortCreated, 4, R.string.l_common_dateCreated);

        companion object {
            /**
             * Lookups that find no match return 0: for findTypeByMenuId that is NAME's index,
             * while the other two return 0 instead of a resource id.
             */
            fun findTypeByMenuId(menuId: Int): Int = values().find { it.menuId == menuId }?.sortIndex ?: 0
            fun findMenuIdByType(type: Int): Int = values().find { it.sortIndex == type }?.menuId ?: 0
            fun findLabelResByType(type: Int): Int = values().find { it.sortIndex == type }?.labelRes ?: 0
        }
    }

    companion object {
        /**
         * Bundle key for the folder path saved in onSaveInstanceState and read back in
         * onViewReady.
         */
        private const val CURRENT_PATH = "current_path"
    }
}
