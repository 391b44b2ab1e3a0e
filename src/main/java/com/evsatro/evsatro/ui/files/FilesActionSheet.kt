/*
 * Shows a bottom sheet of actions for the file items currently in the files root view model's
 * itemsMap, and hands each tapped action to a callback the caller set beforehand, through
 * dismissWithCallback. Menu entries are shown or hidden by selection count, whether any directory
 * is selected, whether any item has a public URL, and the inherited isFullScreen flag. The
 * selection comes lazily from FilesRootVM, which is scoped to the top fragment of the activity.
 * For a single non-directory item with an upload or download operation, it subscribes to the
 * upload queue or the offline file list and rebinds the header as matching entries arrive. Those
 * subscriptions are disposed in onDismiss.
 */
package com.evsatro.evsatro.ui.files

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.evsatro.evsatro.glide.GlideHelper
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.files.adapter.FileListAdapter
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.files.utils.hasPublicHash
import com.evsatro.evsatro.ui.files.utils.getPublicUrl
import com.evsatro.evsatro.ui.utils.getTopFragment
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.vestel.cloud.R
import android.content.DialogInterface
import io.reactivex.disposables.Disposable
import kotlin.LazyThreadSafetyMode

class FilesActionSheet : BaseBottomSheetDialogFragment() {

    companion object {
        /**
         * Argument key read in onCreate; when it is false, the send link entry is hidden.
         */
        private const val OPEN_WITH_AVAILABLE = "open_with_available"
    }

    /**
     * Set only for a single selected file with an OperationUpload, and disposed in onDismiss;
     * downloadSubscription follows the same pattern for OperationDownload.
     */
    private var uploadSubscription: Disposable? = null
    private var downloadSubscription: Disposable? = null

    /**
     * The cast throws when the activity's top fragment is not a FilesRootFragment, so the sheet
     * must be shown over that fragment.
     */
    private val rootFragment: FilesRootFragment
        get() = requireActivity().supportFragmentManager.getTopFragment() as FilesRootFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle and a missing key both fall back to true.
        openWithAvailable = arguments?.getBoolean(OPEN_WITH_AVAILABLE, true) ?: true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.sheet_files, container, false)
        // This first read of selectedFileItems triggers the lazy view model lookup through
        // rootFragment.
        val itemCount = selectedFileItems.size
        // True when no directory is selected, including for an empty selection; it gates offline,
        // delete, duplicate and send link.
        val roofFiles = selectedFileItems.any { it.isDirectory }.not()
        // True if at least one item has a non-empty public URL; for a single item it swaps Open
        // for Share and enables Rename.
        val hasPublicHash = selectedFileItems.any { it.getPublicUrl().isNullOrEmpty().not() }
        // One unavailable item is enough to offer move to offline for the whole selection; removal
        // is offered only when none is unavailable.
        val hasUnavailable =
            selectedFileItems.any { it.offlineStatus == FileItem.OfflineStatus.UNAVAILABLE }

        // With 1 item the info header and save to device show; with 3 the multi-select group shows
        // instead; with 0 neither shows.
        root.findViewById<ConstraintLayout>(R.id.item_info_layout).isVisible = itemCount == 1
        root.findViewById<LinearLayoutCompat>(R.id.menu_group_multi_select).isVisible =
            itemCount > 1
        root.findViewById<LinearLayoutCompat>(R.id.menu_save_to_device).isVisible =
            itemCount == 1
        root.findViewById<LinearLayoutCompat>(R.id.menu_offline).isVisible =
            roofFiles
        root.findViewById<LinearLayoutCompat>(R.id.menu_delete).isVisible =
            roofFiles
        root.findViewById<LinearLayoutCompat>(R.id.menu_send_link).isVisible =
            openWithAvailable && itemCount == 1 && roofFiles
        root.findViewById<LinearLayoutCompat>(R.id.menu_duplicate).isVisible =
            roofFiles
        root.findViewById<LinearLayoutCompat>(R.id.menu_info).isVisible = isFullScreen.not()
        // For a single item outside full screen exactly one of Open and Share is visible, decided
        // by hasPublicHash; in full screen both are hidden.
        root.findViewById<LinearLayoutCompat>(R.id.menu_open).isVisible =
            itemCount == 1 && isFullScreen.not() && hasPublicHash.not()
        root.findViewById<LinearLayoutCompat>(R.id.menu_share).isVisible =
            itemCount == 1 && isFullScreen.not() && hasPublicHash
        root.findViewById<LinearLayoutCompat>(R.id.menu_rename).isVisible =
            itemCount == 1 && hasPublicHash

        // The listener is attached only when the entry is visible, that is, when no directory is
        // selected.
        if (root.findViewById<LinearLayoutCompat>(R.id.menu_offline).isVisible) {
            root.findViewById<AppCompatTextView>(R.id.offNowStatus).setText(if (hasUnavailable) R.string.a_files_moveToOffline else R.string.a_files_removeFromOffline)
            root.findViewById<LinearLayoutCompat>(R.id.menu_offline).setOnClickListener {
                if (hasUnavailable) {
                    // moveToOfflineAction is passed as is, even when null, while
                    // removeFromOfflineAction is skipped when null.
                    dismissWithCallback(moveToOfflineAction)
                } else {
                    removeFromOfflineAction?.let { dismissWithCallback(it) }
                }
            }
        }

        /** Fill Action Sheet */
        if (itemCount == 1) {
            // A var because the subscription callbacks replace it with the fresher copy they find,
            // so later lookups and thumbnail loads use the latest data.
            var item = selectedFileItems.first()
            root.findViewById<LinearLayoutCompat>(R.id.menu_rename).setOnClickListener {
                renameAction?.let { dismissWithCallback(it) }
            }
            root.findViewById<LinearLayoutCompat>(R.id.menu_send_link).setOnClickListener {
                sendLinkAction?.let { dismissWithCallback(it) }
            }
            root.findViewById<LinearLayoutCompat>(R.id.menu_save_to_device).setOnClickListener {
                saveToDeviceAction?.let { dismissWithCallback(it) }
            }
            // Only the entry that is visible for this hasPublicHash value gets a listener.
            if (hasPublicHash) {
                root.findViewById<LinearLayoutCompat>(R.id.menu_share).setOnClickListener {
                    shareAction?.let { dismissWithCallback(it) }
                }
            } else {
                root.findViewById<LinearLayoutCompat>(R.id.menu_open).setOnClickListener {
                    dismissWithCallback(openAction)
                }
            }
            // Directories show only their name; the status icons and the description line are
            // hidden.
            if (item.isDirectory) {
                root.findViewById<AppCompatImageView>(R.id.downloadedStatus).isVisible = false
                root.findViewById<AppCompatImageView>(R.id.availableOfflineStatus).isVisible = false
                root.findViewById<AppCompatTextView>(R.id.lastModified).isVisible = false
                root.findViewById<AppCompatTextView>(R.id.item_name).text = item.name
            } else {
                bindItemDetails(root, item)
                when (item.operation) {
                    is OperationUpload -> {
                        // Each emission of the upload queue is searched by path; when the item is
                        // not in the list, the header is left unchanged.
                        uploadSubscription = FileManager.uploader.getUploadQueue(FilesHelper.getSortOrder())
                            .observeOn(FilesHelper.scheduler())
                            .subscribe { uploadList ->
                                val uploadItem = uploadList.find { it.path == item.path }
                                uploadItem?.let {
                                    item = it
                                    bindItemDetails(root, it)
                                }
                            }
                    }
                    is OperationDownload -> {
                        // Unlike the upload branch, each match also reloads the thumbnail, because
                        // loadThumbnail picks the processing icon from the offline status.
                        downloadSubscription = FileManager.offlineManager.getOfflineFiles(FilesHelper.getSortOrder())
                            .observeOn(FilesHelper.scheduler())
                            .subscribe { offlineList ->
                                val offlineListItem = offlineList.find { it.path == item.path }
                                offlineListItem?.let {
                                    item = it
                                    bindItemDetails(root, it)
                                    loadThumbnail(root, item)
                                }
                            }
                    }
                    else -> {}
                }
            }
            // Runs for directories too and for the item as it stands when this line is reached.
            loadThumbnail(root, item)
        } else {
            // The count goes in its own view; substringAfter keeps only the text after the first
            // space of the plural string, or the whole string if it has no space.
            root.findViewById<AppCompatTextView>(R.id.menu_items_count).text = itemCount.toString()
            root.findViewById<AppCompatTextView>(R.id.menu_items_text).text =
                resources.getQuantityString(
                    R.plurals.l_files_selectionSheetFormat,
                    itemCount,
                    itemCount
                ).substringAfter(" ")
        }
        // These listeners are attached whatever the visibility of their entries.
        root.findViewById<LinearLayoutCompat>(R.id.menu_duplicate).setOnClickListener {
            duplicateAction?.let { dismissWithCallback(it) }
        }
        root.findViewById<LinearLayoutCompat>(R.id.menu_delete).setOnClickListener {
            deleteAction?.let { dismissWithCallback(it) }
        }
        root.findViewById<LinearLayoutCompat>(R.id.menu_copy).setOnClickListener {
            dismissWithCallback(copyAction)
        }
        root.findViewById<LinearLayoutCompat>(R.id.menu_move).setOnClickListener {
            dismissWithCallback(moveAction)
        }
        root.findViewById<LinearLayoutCompat>(R.id.menu_info).setOnClickListener {
            dismissWithCallback(infoAction)
        }
        return root
    }

    /**
     * Shared by the initial bind and the subscription refreshes, so it sets every header field,
     * including making lastModified visible again.
     */
    private fun bindItemDetails(root: View, item: FileItem) {
        root.findViewById<AppCompatTextView>(R.id.item_name).text = item.name
        root.findViewById<AppCompatImageView>(R.id.downloadedStatus).isVisible =
            item.offlineStatus == FileItem.OfflineStatus.AVAILABLE
        // This icon follows hasPublicHash, not the offline status.
        root.findViewById<AppCompatImageView>(R.id.availableOfflineStatus).isVisible =
            item.hasPublicHash()
        root.findViewById<AppCompatTextView>(R.id.lastModified).text =
            FilesHelper.getItemDescription(item)
        root.findViewById<AppCompatTextView>(R.id.lastModified).isVisible = true
    }

    private fun loadThumbnail(root: View, item: FileItem) {
        // A PROCESSING or ERROR offline status always wins over any thumbnail.
        if (item.offlineStatus == FileItem.OfflineStatus.PROCESSING || item.offlineStatus == FileItem.OfflineStatus.ERROR) {
            Glide.with(root)
                .load(R.drawable.ic_fileitem_processing)
                .into(root.findViewById<AppCompatImageView>(R.id.item_icon))
        } else {
            val iconDefault = FilesHelper.getFileIconRes(item)

            if ((item.iconType == FileItem.IconType.IMAGE)
                || (item.iconType == FileItem.IconType.VIDEO)
            ) {
                // A local file, when getFile returns one, is preferred over the remote small
                // thumbnail.
                val loadWith = item.getFile()?.let { Uri.fromFile(it).toString() }
                if (loadWith.isNullOrEmpty()) {
                    // With neither a local file nor a thumbnail URL, only the default icon is
                    // loaded and the method returns early.
                    if (item.thumbSmallUrl.isNullOrEmpty()) {
                        Glide.with(root)
                            .load(iconDefault)
                            .into(root.findViewById<AppCompatImageView>(R.id.item_icon))
                        return
                    }
                }
                // The local URI loads through Glide; otherwise thumbSmallUrl loads through
                // GlideHelper; both use the default icon as placeholder and error image.
                if (loadWith.isNullOrEmpty().not())
                    Glide.with(root)
                        .load(loadWith)
                        .override(FileListAdapter.iconSize)
                        .placeholder(iconDefault)
                        .error(iconDefault)
                        .apply(FileListAdapter.glideOptions)
                        .into(root.findViewById<AppCompatImageView>(R.id.item_icon))
                else
                    GlideHelper.with(root)
                        .load(item.thumbSmallUrl)
                        .override(FileListAdapter.iconSize)
                        .placeholder(iconDefault)
                        .error(iconDefault)
                        .apply(FileListAdapter.glideOptions)
                        .into(root.findViewById<AppCompatImageView>(R.id.item_icon))
            } else {
                Glide.with(root)
                    .load(iconDefault)
                    .into(root.findViewById<AppCompatImageView>(R.id.item_icon))
            }
        }
    }

    /**
     * The callbacks must be set before the sheet is shown. Open, copy, move and info are handed to
     * dismissWithCallback even when null, while the others are skipped when null.
     */
    var openAction: (() -> Unit)? = null

    var shareAction: (() -> Unit)? = null

    var saveToDeviceAction: (() -> Unit)? = null

    var sendLinkAction: (() -> Unit)? = null

    var renameAction: (() -> Unit)? = null

    var duplicateAction: (() -> Unit)? = null

    var deleteAction: (() -> Unit)? = null

    var copyAction: (() -> Unit)? = null

    var moveAction: (() -> Unit)? = null

    var infoAction: (() -> Unit)? = null

    var moveToOfflineAction: (() -> Unit)? = null

    var removeFromOfflineAction: (() -> Unit)? = null

    /**
     * Overwritten in onCreate from the arguments.
     */
    private var openWithAvailable: Boolean = true

    /**
     * Disposing before super stops the queue callbacks from rebinding views after the sheet is
     * dismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        downloadSubscription?.dispose()
        uploadSubscription?.dispose()
        super.onDismiss(dialog)
    }

    /**
     * No lazy synchronisation; the value is resolved on first use, which happens in onCreateView.
     */
    private val filesVM: FilesRootVM by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(rootFragment).get(FilesRootVM::class.java)
    }

    /**
     * Resolved once, so later reads use the values collection taken at the first access.
     */
    private val selectedFileItems: Collection<FileItem> by lazy(LazyThreadSafetyMode.NONE) {
        filesVM.itemsMap.values
    }
}
