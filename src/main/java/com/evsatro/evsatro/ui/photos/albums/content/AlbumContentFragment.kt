/*
 * Shows one album's photos in a paged grid. It lets the user rename the album inline, select
 * photos, add more through a picker and open a preview, and it follows server events and photo
 * operations. The album arrives in the fragment arguments during onCreate. onViewReady then builds
 * the toolbar, the grid and the selection controller, and starts two STARTED-bound collectors: one
 * for websocket album events and one that feeds paging data to the adapter. A load-state listener
 * turns the paging result, contentLoaded and operationPending into one of four visible states,
 * while reloads and operation callbacks replace albumItem and redraw the info row and title.
 */
package com.evsatro.evsatro.ui.photos.albums.content

import android.animation.ValueAnimator
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ItemListAnalytics as Analytics
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.albums.AlbumsActionSheet
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation
import com.evsatro.evsatro.ui.photos.preview.PreviewFragmentArgs as PreviewArguments
import com.evsatro.evsatro.ui.photos.timeline.SquareItemDecoration
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.evsatro.evsatro.ui.photos.utils.GridSpanController
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.CallbackItemAnimator
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.evsatro.websocket.AlbumOperationDone as AlbumContentChangedEvent
import com.evsatro.evsatro.websocket.AlbumDeleted as AlbumDeletedEvent
import com.evsatro.evsatro.websocket.AlbumChanged as AlbumUpdatedEvent
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KFunction

class AlbumContentFragment : PhotosBaseFragment() {

    companion object

    /**
     * Set from the arguments and by openPicker. onResume uses it once to add selectedPhotoItems to
     * the album, then clears it.
     */
    private var addPhotosOnStart = false
    /**
     * Non-null after onCreate. Most methods dereference it with !!, so any call before onCreate
     * throws.
     */
    private var albumItem: AlbumItem? = null
    /**
     * Holds the running reload. reloadAlbum starts a new one only when this is null or disposed,
     * so overlapping reload requests collapse into one. It is disposed in onStop.
     */
    private var albumDisposable: Disposable? = null
    private var itemInteractionController: ItemInteractionController? = null
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var spanChangeDetector: GridSpanController
    /**
     * True from a move operation's progress until it completes or fails. While it is true, an
     * empty page shows LOADING instead of EMPTY.
     */
    private var operationPending = false
    /**
     * Kept so onViewReady can detach the previous view's listener before adding a new one.
     * Otherwise each view recreation would stack another listener on the long-lived adapter.
     */
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null
    /**
     * Stays false until the first PagingData is submitted. This keeps the initial NotLoading state
     * of an empty adapter from showing the album as empty.
     */
    private var contentLoaded = false
    /**
     * Mirrors the title field's focus. updateToolbar chooses the toolbar layout from it.
     */
    private var editingName = false
    private var contentState: State = State.LOADING

    @LayoutRes
    override val toolbarLayoutRes = R.layout.toolbar_album_content

    @LayoutRes
    override val stubLayoutRes = R.layout.fragment_album_content

    protected val onBackPressedCallback: KFunction<Unit> = ::onBack

    @Suppress("UNCHECKED_CAST")
    override val onBackPressed: (() -> Unit)? get() = onBackPressedCallback as () -> Unit

    /**
     * Created once per fragment, so it outlives view recreation. PREVENT_WHEN_EMPTY delays
     * scroll-position restoration until the adapter holds items.
     */
    private val adapter: AlbumContentAdapter by lazy {
        AlbumContentAdapter().apply {
            stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        }
    }

    /**
     * Lazy so albumItem is already set when its id is read. It is cached in the fragment's
     * lifecycleScope, not the view's, so loaded pages survive view recreation. It is read only
     * from onViewReady.
     */
    private val albumFlow: Flow<PagingData<PhotoItem>> by lazy(LazyThreadSafetyMode.NONE) {
        albums.createPagingAlbumContentFlow(albumItem!!.id).cachedIn(lifecycleScope)
    }

    /**
     * Lets navigateUp run at most once, even if several delete events for this album arrive.
     */
    private val atomicNavigationHandled = AtomicBoolean(false)

    /**
     * For each state exactly one of the four views is visible. For example, State.EMPTY shows only
     * empty_view.
     */
    private fun setContentState(state: State) {
        contentState = state
        view?.findViewById<RecyclerView>(ViewIds.recycler_view)?.setVisible(contentState == State.NOT_EMPTY)
        view?.findViewById<ContentLoadingProgressBar>(ViewIds.progress_bar)?.setVisible(
            contentState == State.LOADING
        )
        view?.findViewById<ScrollView>(ViewIds.empty_view)?.setVisible(contentState == State.EMPTY)
        view?.findViewById<ScrollView>(ViewIds.error_view)?.setVisible(contentState == State.ERROR)
    }

    private fun setEditMode(isEditable: Boolean) {
        editingName = isEditable
        updateToolbar()
    }

    /**
     * Swaps the whole toolbar layout, so the click listeners are reattached on every call. The
     * hint under the title is visible only in edit mode.
     */
    private fun updateToolbar() {
        view?.findViewById<AppCompatTextView>(ViewIds.album_title_hint)?.setVisible(editingName)
        if (editingName) {
            setupToolbar(R.layout.toolbar_album_edit_name)?.run {
                findViewById<View>(R.id.rename_close)?.setOnClickListener {
                    onRenameClose()
                }
                findViewById<View>(R.id.rename_confirm)?.setOnClickListener {
                    onRenameConfirm()
                }
            }
        } else {
            setupToolbar(R.layout.toolbar_album_content)?.run {
                findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
                    onBackClick()
                }
                findViewById<View>(R.id.ab_action_add)?.setOnClickListener {
                    onAddClick()
                }
                findViewById<View>(R.id.ab_action_share)?.setOnClickListener {
                    onShareClick()
                }
                findViewById<View>(R.id.ab_action_more)?.setOnClickListener {
                    onMoreClick()
                }
            }
        }
    }

    /**
     * Throws away the typed text by restoring the stored description. Clearing focus fires the
     * focus listener, which leaves edit mode.
     */
    private fun onRenameClose() {
        updateAlbumInfoTitle()
        view?.findViewById<FontEditText>(ViewIds.album_title)?.clearFocus()
    }

    private fun onRenameConfirm() {
        renameAlbum()
        view?.findViewById<FontEditText>(ViewIds.album_title)?.clearFocus()
    }

    private fun onBackClick() {
        onBack()
    }

    private fun onAddClick() {
        openPicker()
    }

    private fun onShareClick() {
        shareCurrentAlbum()
    }

    private fun onMoreClick() {
        showMoreActions()
    }

    /**
     * When clearBackStack is set, it goes to home instead of popping one back-stack entry.
     */
    private fun onBack() {
        if (clearBackStack) {
            findNavController().navigate(R.id.action_album_content_to_home)
        } else {
            findNavController().navigateUp()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPhotosOnStart = arguments?.getBoolean("add_photos_on_start") ?: false
        // A missing album argument throws here, so the fragment cannot run without one.
        albumItem = arguments?.getParcelable<AlbumItem>("album_item")!!
    }

    private fun updateAlbumInfoTitle() {
        // A null or empty description shows the localized untitled label instead.
        view?.findViewById<FontEditText>(ViewIds.album_title)!!
            .setText(if (albumItem!!.description.isNullOrEmpty()) getString(R.string.l_common_untitledAlbum) else albumItem!!.description)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        updateToolbar()

        // Keeps the keyboard from opening by itself while the title field is on screen.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        this.view?.findViewById<RecyclerView>(ViewIds.recycler_view)!!.setMotionEventSplittingEnabled(false)

        updateAlbumInfoTitle()
        // Focus switches edit mode. Gaining focus enters edit mode and ends multi-select, and
        // losing focus leaves it. The underline's scaleX animates from 0 to 1 over 250 ms on focus
        // and from 1 to 0 over 5 ms on blur.
        this.view?.findViewById<FontEditText>(ViewIds.album_title)!!.setOnFocusChangeListener { _, isEditable ->
            if (editingName != isEditable) {
                setEditMode(isEditable)
            }
            if (isEditable) {
                itemInteractionController!!.run {
                    if (isMultipleChoice()) setMultipleChoiceMode(false)
                }
            }

            ValueAnimator.ofFloat(
                if (isEditable) 0f else 1f, if (isEditable) 1f else 0f
            ).apply {
                addUpdateListener {
                    this@AlbumContentFragment.view?.findViewById<View>(ViewIds.album_title_underline)?.scaleX =
                        it.animatedValue as Float
                }
                duration = if (isEditable) 250L else 5L
            }.start()
        }
        // Returning false lets the editor's default handling continue after the rename.
        this.view?.findViewById<FontEditText>(ViewIds.album_title)!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                renameAlbum()
            }
            false
        }

        // If the adapter still holds items from a previous view, the grid shows at once instead of
        // the spinner.
        setContentState(if (adapter.itemCount > 0) State.NOT_EMPTY else State.LOADING)

        // Span changes detected for the recycler view go through applySpanCount, so the adapter
        // mode and the layout columns stay matched.
        spanChangeDetector =
            GridSpanController(requireContext(), this.view?.findViewById<View>(ViewIds.recycler_view)!!) {
                applySpanCount(it)
            }
        layoutManager = GridLayoutManager(requireContext(), spanChangeDetector.spanCount)
        layoutManager.let {
            this.view?.findViewById<RecyclerView>(ViewIds.recycler_view)!!.apply {
                this.layoutManager = it
                applySpanCount(it.spanCount)
                setHasFixedSize(true)
                adapter = this@AlbumContentFragment.adapter
                addItemDecoration(SquareItemDecoration())

                // Refresh the list once the item animations are done
                itemAnimator = CallbackItemAnimator {
                    this@AlbumContentFragment.view?.findViewById<RecyclerView>(ViewIds.recycler_view)?.post {
                        refreshList()
                    }
                }
            }
        }

        itemInteractionController =
            ItemInteractionController(object : ItemInteractionController.SelectionListener {
                override fun onItemClick(view: View?, position: Int, obj: Any?, id: Any?) {
                    // Any tap leaves title edit mode before the preview opens.
                    setEditMode(false)

                    // Non-photo items are ignored. The preview receives the album, the photo and
                    // its adapter position.
                    val photoItem = obj as? PhotoItem ?: return
                    if (instanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
                        Analytics.logEvent("photos_gallery_view", null)
                    } else {
                        Analytics.logEvent("familycloud_gallery_view", null)
                    }

                    findNavController().navigate(
                        R.id.fragment_preview,
                        PreviewArguments(albumItem, photoItem, position).toBundle()
                    )
                }

                override fun onItemSelectionChanged(
                    selected: Boolean,
                    view: View?,
                    position: Int,
                    obj: Any?,
                    id: Any?
                ) {
                    // Negative positions and missing ids are dropped, so selectedPhotoItems holds
                    // only real items keyed by id.
                    if (position < 0 || id == null) return

                    if (selected) selectedPhotoItems[id] = obj as PhotoItem
                    else selectedPhotoItems.remove(id)
                    updateSelectionCount(itemInteractionController!!.getSelectedCount())
                }

                override fun onMultipleChoiceChanged(multipleChoice: Boolean) {
                    // Entering multi-select ends title editing and starts with an empty selection.
                    // The base action mode follows the flag either way.
                    if (multipleChoice) {
                        setEditMode(false)
                        view?.findViewById<FontEditText>(ViewIds.album_title)?.clearFocus()
                        selectedPhotoItems.clear()
                    }

                    this@AlbumContentFragment.setActionMode(multipleChoice)
                }
            }, adapter, true)
        adapter.setInteractionController(itemInteractionController)

        this.view?.findViewById<AppCompatButton>(ViewIds.add_photos_button)!!.setOnClickListener {
            openPicker()
        }

        this.view?.findViewById<AppCompatImageView>(ViewIds.action_remove_from_album)!!.setOnClickListener {
            addSelectedToAlbum(albumItem!!.id)
        }

        this.view?.findViewById<AppCompatImageView>(ViewIds.action_share)!!.setOnClickListener {
            removePhotosFromAlbum()
        }

        // Collection stops below STARTED and restarts on return. The helper's coroutine scope is
        // set to this block's scope here and reset to null in onStop.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                PhotosHelper.setCoroutineScope(this)
                PhotosHelper.webSocketEventsFlow0.collect { event ->
                    when (event) {
                        is AlbumDeletedEvent -> {
                            val albumId = event.albumId
                            // Only a delete of this album navigates away. Update and
                            // content-change events reload the album's metadata instead.
                            val shouldNavigateBack = albumId == albumItem?.id
                            if (shouldNavigateBack && atomicNavigationHandled.compareAndSet(
                                    false,
                                    true
                                )
                            ) {
                                findNavController().navigateUp()
                            }
                        }
                        is AlbumUpdatedEvent, is AlbumContentChangedEvent -> reloadAlbum()
                        else -> {}
                    }
                }
            }
        }

        loadStateListener?.let { adapter.removeLoadStateListener(it) }
        // Reacts only after content has been submitted. For example, a finished refresh with 0
        // items, photoCount 0 and no pending move gives EMPTY, while photoCount 3 keeps LOADING. A
        // refresh error shows ERROR whatever the other flags are.
        val listener: (CombinedLoadStates) -> Unit = {
            if (it.refresh is LoadState.NotLoading && contentLoaded) {
                if (adapter.itemCount > 0) {
                    setContentState(State.NOT_EMPTY)
                    applySpanCount(spanChangeDetector.spanCount)
                } else {
                    setContentState(if (albumItem!!.photoCount == 0 && !operationPending) State.EMPTY else State.LOADING)
                }
            }
            if (it.refresh is LoadState.Error) {
                logError(TAG, "error loading album content: ${(it.refresh as LoadState.Error).error.localizedMessage}")
                setContentState(State.ERROR)
            }
        }
        loadStateListener = listener
        adapter.addLoadStateListener(listener)

        // collectLatest cancels work on an older PagingData as soon as a newer one arrives.
        val albumContentFlow = albumFlow
        val lifecycleOwner = viewLifecycleOwner
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                albumContentFlow.collectLatest {
                    // Marks that data has reached the adapter, so the load-state listener starts
                    // updating the screen.
                    contentLoaded = true
                    adapter.submitData(it)
                }
            }
        }
    }

    override fun onStop() {
        PhotosHelper.setCoroutineScope(null)
        albumDisposable?.dispose()
        super.onStop()
    }

    private fun openPicker() {
        // Setting the flag makes the next onResume add the photos chosen in the picker.
        addPhotosOnStart = true
        findNavController().navigate(R.id.fragment_picker)
    }

    /**
     * The untitled label counts as an empty title. The field shows the label again, and an empty
     * name is sent only if it differs from the stored description. For example, description "Trip"
     * with the text cleared gives title "" and calls renameAlbum(album, "").
     */
    private fun renameAlbum() {
        var title =
            view?.findViewById<FontEditText>(ViewIds.album_title)?.text.toString()
        if (title == getString(R.string.l_common_untitledAlbum).intern()) title = ""
        if (title.isEmpty()) view?.findViewById<FontEditText>(ViewIds.album_title)!!
            .setText(R.string.l_common_untitledAlbum)
        if (title != albumItem!!.description) renameAlbum(albumItem!!, title)
    }

    private fun shareCurrentAlbum() {
        deleteAlbum(albumItem!!)
    }

    /**
     * The title is read from the activity's view tree. The sheet gets the instance type, the album
     * and the title. The first action shares the album. The second action asks for confirmation,
     * then passes the album's id to handleIdsAction as a one-element list.
     */
    private fun showMoreActions() {
        val activity = activity ?: return

        val titleView = activity.findViewById<FontEditText>(ViewIds.album_title)
        val albumTitle = titleView?.text.toString()

        val actionSheet = AlbumsActionSheet()
        actionSheet.arguments = (bundleOf("albums_instance_type" to instanceType,
            "single_album_item" to albumItem,
            "album_title" to albumTitle))

        actionSheet.show(activity.supportFragmentManager, "AlbumActionMoreSheet")
        actionSheet.secondAction = {
            DialogHelper.showYesNoDialog(
                actionSheet.requireContext(),
                actionSheet.getString(R.string.l_albums_albumDeleteConfirmation),
                null,
                R.string.a_common_delete,
                R.string.a_common_cancel,
                object : DialogHelper.DialogCallback {
                    override fun onConfirm() {
                        handleIdsAction(
                            listOf(albumItem!!.id)
                        )
                    }

                    override fun onCancel() {}
                })
        }
        actionSheet.firstAction = {
            shareAlbum(
                albumItem!!
            )
        }
    }

    /**
     * After the base dialog handling, the album metadata is fetched again.
     */
    override fun readProgressDialog() {
        super.readProgressDialog()
        reloadAlbum()
    }

    /**
     * Each resume refreshes the metadata. The add step runs only when the flag was set by
     * openPicker or the argument and photos were picked, and the flag is cleared either way.
     */
    override fun onResume() {
        super.onResume()
        reloadAlbum()
        updateAlbumInfo()

        if (addPhotosOnStart) {
            if (selectedPhotoItems.isNotEmpty()) {
                addPhotosToAlbum(
                    albumItem!!.id,
                    selectedPhotoItems.values.toList()
                )
            }
        }
        addPhotosOnStart = false
    }

    override fun onStart() {
        super.onStart()
        // Starts each visit with the title unfocused, which keeps the screen out of edit mode.
        view?.findViewById<FontEditText>(ViewIds.album_title)!!.clearFocus()
    }

    /**
     * The info row shows only when there are photos and a non-empty date range. The count text
     * starts with ", " so it reads after the date.
     */
    private fun updateAlbumInfo() {
        val date = TimelineDateFormatter.formatRange(
            albumItem!!.firstPhotoCreatedAt, albumItem!!.lastPhotoCreatedAt
        )
        if (albumItem!!.photoCount > 0 && !date.isNullOrEmpty()) {
            view?.findViewById<LinearLayoutCompat>(ViewIds.album_info)?.setVisible(true)
            view?.findViewById<AppCompatTextView>(ViewIds.album_photos_count)?.text =
                ", ${
                    getQuantityString(
                        R.plurals.a_common_photosCount, albumItem!!.photoCount
                    )
                }"
            view?.findViewById<AppCompatTextView>(ViewIds.album_date)?.text = date
        } else {
            view?.findViewById<LinearLayoutCompat>(ViewIds.album_info)?.setVisible(false)
        }
    }

    /**
     * On success the result replaces albumItem and the info row is redrawn. Both outcomes stop the
     * swipe-refresh indicator.
     */
    private fun reloadAlbum() {
        logDebug(TAG, "reloadAlbum")
        if (albumDisposable == null || albumDisposable!!.isDisposed) {
            albumDisposable = albums.loadAlbumContent(albumItem!!.id, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { throwable ->
                    logError(TAG, "reload album error", throwable)
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh)?.setRefreshing(false)
                }, onSuccess = { albumDescription ->
                    logDebug(TAG, "album reloaded")
                    albumItem = albumDescription
                    updateAlbumInfo()
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh)?.setRefreshing(false)
                })
        }
    }

    /**
     * Reapplies the controller's current span count after a rotation or resize.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applySpanCount(spanChangeDetector.spanCount)
    }

    /**
     * Updates the adapter mode, the layout's span count and the item decorations together. The
     * relayout and decoration invalidation let SquareItemDecoration recompute for the new column
     * count.
     */
    private fun applySpanCount(spanCount: Int) {
        adapter.setMode(spanCount)
        layoutManager.spanCount = spanCount
        layoutManager.requestLayout()
        refreshList()
    }

    private fun refreshList() {
        view?.findViewById<RecyclerView>(ViewIds.recycler_view)?.invalidateItemDecorations()
    }

    /**
     * Shows the selection bar offset by the app bar height before the base class runs.
     */
    override fun onActionModeStarted() {
        view?.findViewById<LinearLayoutCompat>(ViewIds.selection_action_bar)?.let {
            it.setVisible(true)
            it.translationY = getAppBarHeight().toFloat()
        }
        super.onActionModeStarted()
    }

    override fun onActionModeClosed() {
        view?.findViewById<LinearLayoutCompat>(ViewIds.selection_action_bar)?.setVisible(false)
        itemInteractionController?.setMultipleChoiceMode(false)
    }

    /**
     * Most branches replace albumItem with the operation's tag, cast to AlbumItem. The cast throws
     * if the tag has another type. A finished move also clears operationPending, and deleting
     * photos by ids leaves the screen.
     */
    override fun handleLoading(status: Resource.Loading<PhotoOperation>) {
        super.handleLoading(status)
        when (status.value) {
            is PhotoOperation.DeletePhotos -> {
                refreshList()
                reloadAlbum()
            }

            is PhotoOperation.CopyPhotosToAlbum -> {
                albumItem = status.tag as AlbumItem
                refreshList()
                updateAlbumInfo()
            }

            is PhotoOperation.ShareAlbum -> {
                albumItem = status.tag as AlbumItem
            }

            is PhotoOperation.DeleteAlbum -> {
                albumItem = status.tag as AlbumItem
            }

            is PhotoOperation.DeletePhotosByIds -> {
                onBack()
            }

            is PhotoOperation.MovePhotosToAlbum -> {
                operationPending = false
                albumItem = status.tag as AlbumItem
                refreshList()
                updateAlbumInfo()
            }

            is PhotoOperation.RenameAlbum -> {
                albumItem = status.tag as AlbumItem
                updateAlbumInfoTitle()
            }

            else -> {}
        }
    }

    /**
     * Move progress marks an operation as pending, so an empty list is not shown as EMPTY during
     * the move.
     */
    override fun handleProgress(status: Resource.Success<PhotoOperation>) {
        super.handleProgress(status)
        if (status.value is PhotoOperation.MovePhotosToAlbum) operationPending = true
    }

    /**
     * A move failure clears the pending flag, and a rename failure puts the previous description
     * back in the field. Both count as handled, while other failures return the base result.
     */
    override fun handleFailure(status: Resource.Failure<PhotoOperation>): Boolean {
        val isHandled = super.handleFailure(status)
        when (status.value) {
            is PhotoOperation.MovePhotosToAlbum -> operationPending = false
            is PhotoOperation.RenameAlbum -> {
                view?.findViewById<FontEditText>(ViewIds.album_title)
                    ?.setText((status.value as PhotoOperation.RenameAlbum).albumItem.description)
            }
            else -> return isHandled
        }
        return true
    }
}
