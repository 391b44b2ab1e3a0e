/*
 * Turns user actions on cloud files into queued file operations and reports their outcome as
 * dialogs, toasts, share sheets and file viewers. Dialog callbacks and action-sheet lambdas build
 * FileOperation values and hand them to FilesBlockingOperationHandler. The fragment observes that
 * handler's shared state, and the events reach handleProgress, handleLoading and handleFailure.
 * Those methods pick the message, or the follow-up step such as sharing a link or sending
 * downloaded files, from the operation type and from status.tag. The current selection lives in
 * FilesRootVM, which belongs to the root fragment, so every fragment built on this class reads the
 * same selection map.
 */
package com.evsatro.evsatro.ui.files

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.NavActivityVM
import com.evsatro.evsatro.ui.OperationsBaseFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.files.operations.FileOperation
import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler
import com.evsatro.evsatro.ui.files.open.OpenWithFragment
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.OpenedFileInfo
import com.evsatro.evsatro.ui.files.utils.UploadSource
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.utils.FileContracts
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.evsatro.ui.utils.checkInternetConnection
import com.evsatro.evsatro.ui.utils.getMimeType
import com.evsatro.evsatro.ui.utils.isActivityAlive
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.exception.AlreadyExistsException
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.exception.SameFolderException
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.ui.files.utils.getPublicUrl
import com.vestel.cloud.R
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlin.LazyThreadSafetyMode

/**
 * Open base for file screens; subclasses call the protected helpers, and the result handlers below
 * react to operations started from any screen that observes the same handler.
 */
open class FilesOpBaseFragment : OperationsBaseFragment<FileOperation>() {

    override val navFragment: BaseNavFragment?
        get() = rootFragment

    override val navVisible: Boolean?
        get() = selectionEnabled

    override val isDividerVisible: Boolean
        get() = backEnabled

    /**
     * Lazy without synchronization and resolved on first access; super.navFragment must be a
     * FilesRootFragment, or the cast throws ClassCastException at that point.
     */
    protected open val rootFragment: FilesRootFragment by lazy(LazyThreadSafetyMode.NONE) {
        (super.navFragment) as FilesRootFragment
    }

    /**
     * Scoped to rootFragment rather than to this fragment, so every child screen gets the same
     * FilesRootVM instance and so shares one selection.
     */
    private val rootVM: FilesRootVM by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(rootFragment)[FilesRootVM::class.java]
    }

    protected val navActivityVM: NavActivityVM by activityViewModels()

    /**
     * Reads rootVM.itemsMap on every access, so callers always see the current selection and never
     * a copy.
     */
    protected val selectedFileItems: HashMap<Any, FileItem> get() = rootVM.itemsMap

    /**
     * The observer is tied to viewLifecycleOwner, so events stop arriving when the view is
     * destroyed and resume once a new view is ready.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // The state comes from a handler object and not from this fragment, so an operation queued
        // here can still report to another screen that observes it.
        FilesBlockingOperationHandler.state
            .observe(viewLifecycleOwner) {
                handleEvent(it)
            }
    }

    /**
     * An empty list shows no dialog at all. One item names the item in the prompt, and more than
     * one uses the plural string, so three items pick the "3 items" form.
     */
    protected fun confirmDelete(items: List<FileItem>) {
        if (items.isNotEmpty()) {
            val message: String = if (items.size == 1) {
                getString(
                    R.string.l_files_deleteSingleConfirmation, items[0].name
                )
            } else {
                getQuantityString(
                    R.plurals.l_common_itemsDeleteConfirmation, items.size
                )
            }
            DialogHelper.showYesNoDialog(
                activity,
                message,
                null,
                yesTitleResId = R.string.a_common_yesDelete,
                noTitleResId = R.string.a_common_cancel,
                callback = DeleteConfirmListener(items)
            )
        }
    }

    /**
     * A nested, non-inner class, so it holds only the item list and no reference to the fragment;
     * confirming queues one DeleteItems operation for every item at once.
     */
    class DeleteConfirmListener(private val items: List<FileItem>) :
        DialogHelper.DialogCallback {

        override fun onConfirm() {
            FilesBlockingOperationHandler.load(
                FileOperation.DeleteItems(items)
            )
        }

        override fun onCancel() {}
    }

    /**
     * The dialog starts empty, and the folder path is built only after the user submits, in
     * NameInputListener.
     */
    protected fun showCreateFolderDialog(currentPath: String) {
        DialogHelper.showRenameDialog(
            activity,
            initialValue = null,
            titleId = R.string.l_files_enterFolderName,
            okTitleId = R.string.a_common_create,
            cancelTitleId = R.string.a_common_cancel,
            callback = NameInputListener(currentPath)
        )
    }

    /**
     * Keeps only the destination path string, so the callback keeps no fragment reference.
     */
    class NameInputListener(private val destination: String) :
        DialogHelper.NameInputCallback {

        /**
         * A null or empty name queues nothing.
         */
        override fun onTextSubmitted(name: String?) {
            if (!name.isNullOrEmpty()) {
                // Strips trailing slashes so the joined path has exactly one separator. For
                // example, "/docs/" plus "a" gives "/docs/a", and a root "/" becomes "" and gives
                // "/a".
                val strippedDestination = destination.trimEnd('/')
                FilesBlockingOperationHandler.load(
                    FileOperation.CreateFolder(
                        "$strippedDestination/$name"
                    )
                )
            }
        }
    }

    /**
     * The title depends on whether the item is a folder, and the field starts with the current
     * name.
     */
    private fun showRenameDialog(item: FileItem) {
        (if (item.isDirectory) R.string.a_common_renameFolder else R.string.l_files_renameFile_field)
            .let {
                DialogHelper.showRenameDialog(
                    activity,
                    initialValue = item.name,
                    titleId = it,
                    callback = RenameListener(item)
                )
            }
    }

    class RenameListener(private val item: FileItem) :
        DialogHelper.NameInputCallback {

        /**
         * Skips empty input and unchanged names, so submitting the current name queues no Rename
         * operation.
         */
        override fun onTextSubmitted(name: String?) {
            if (!name.isNullOrEmpty() && name != item.name) {
                FilesBlockingOperationHandler.load(
                    FileOperation.Rename(name, item)
                )
            }
        }
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created; the picked tree Uri, or null on cancel, goes to
     * downloadSelectedTo.
     */
    private val downloadDirLauncher =
        registerForActivityResult(
            FileContracts.OpenDocumentTreeContract()
        ) { uri -> downloadSelectedTo(uri) }

    /**
     * The queued operation type is ShareItems; its success message in handleLoading reports a
     * deleted link.
     */
    private fun unshareSelected(items: List<FileItem>) {
        FilesBlockingOperationHandler
            .load(FileOperation.ShareItems(items))
    }

    /**
     * An item with a public hash is shared at once. Otherwise ItemDetails is queued, and
     * handleLoading calls shareLink with the FileItem that the handler returns in status.tag.
     */
    protected fun shareItem(fileItem: FileItem) {
        if (!fileItem.publicHash.isNullOrEmpty()) {
            shareLink(fileItem)
        } else {
            FilesBlockingOperationHandler
                .load(FileOperation.ItemDetails(fileItem))
        }
    }

    protected fun copyItems(destination: String, items: List<FileItem>) {
        FilesBlockingOperationHandler
            .load(FileOperation.CopyItems(destination, items))
    }

    protected fun moveItems(destination: String, items: List<FileItem>) {
        FilesBlockingOperationHandler
            .load(FileOperation.MoveItems(destination, items))
    }

    /**
     * A null Uri means the picker was cancelled, and nothing happens.
     */
    private fun downloadSelectedTo(uri: Uri?) {
        if (uri != null) {
            // Takes a persistable write grant on the chosen tree first, so downloads that run
            // after this call can still write to it.
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Starts one download per selected item, all to the same tree Uri.
            for (item in selectedFileItems.values) {
                FileManager.downloader.downloadToUri(item, uri, true)
            }
        }
    }

    /**
     * The lambdas are fields on the sheet, set right after show(); each reads selectedFileItems
     * only when tapped, so it sees the selection as it is then.
     */
    protected fun showActionSheet(oldDesign: Boolean = false) {
        activity?.let { act ->
            val filesActionSheet = FilesActionSheet()
            // Passes a flag that is false when this fragment is an OpenWithFragment, and the sheet
            // receives that flag as "open_with_available".
            filesActionSheet.arguments = bundleOf(
                "full_screen" to oldDesign,
                "open_with_available" to (this !is OpenWithFragment)
            )
            filesActionSheet.show(
                act.supportFragmentManager, "FilesActionSheet"
            )
            filesActionSheet.copyAction = {
                findNavController().navigate(R.id.fragment_copy_to)
            }
            filesActionSheet.moveAction = {
                findNavController().navigate(R.id.fragment_move_to)
            }
            filesActionSheet.infoAction = {
                confirmDelete(selectedFileItems.values.toList())
            }
            // Uses first(), which throws NoSuchElementException on an empty selection, so this
            // action needs at least one selected item, as do the others here that call first().
            filesActionSheet.saveToDeviceAction = {
                showRenameDialog(selectedFileItems.values.first())
            }
            // Leaves action mode first, and only adds items when the connection check passes.
            // Items whose status is not UNAVAILABLE are skipped, so items that are already offline
            // are not added again.
            filesActionSheet.moveToOfflineAction = {
                setActionMode(false)
                ItemListAnalytics.logEvent("files_file_addtooffline_click", null)
                if (checkInternetConnection()) {
                    for (item in selectedFileItems.values) {
                        if (item.offlineStatus == FileItem.OfflineStatus.UNAVAILABLE) {
                            FileManager.offlineManager.addFile(item)
                        }
                    }
                }
            }
            // Queues ItemPreview only for items whose offline status is AVAILABLE; all other
            // selected items are ignored.
            filesActionSheet.removeFromOfflineAction = {
                setActionMode(false)
                for (item in selectedFileItems.values) {
                    if (item.offlineStatus == FileItem.OfflineStatus.AVAILABLE) {
                        FilesBlockingOperationHandler
                            .load(FileOperation.ItemPreview(item))
                    }
                }
            }
            filesActionSheet.openAction = {
                shareItem(selectedFileItems.values.first())
            }
            filesActionSheet.shareAction = {
                shareItem(selectedFileItems.values.first())
            }
            // Passes only items with a non-empty publicHash to unshareSelected, so items without a
            // link queue nothing for themselves.
            filesActionSheet.renameAction = {
                val shared = selectedFileItems.values.filter { !it.publicHash.isNullOrEmpty() }
                unshareSelected(shared.toList())
            }
            // Leaves action mode, then opens the folder picker; the download itself starts only
            // when the picker returns to downloadSelectedTo.
            filesActionSheet.deleteAction = {
                setActionMode(false)
                downloadDirLauncher.launch(null)
                ItemListAnalytics.logEvent("files_file_download_click", null)
            }
            // When the first selected item has no local file, ApplyIntention with
            // UploadSource.Empty is queued; handleLoading later opens the first file in
            // status.tag. Otherwise the local file opens at once.
            filesActionSheet.sendLinkAction = {
                setActionMode(false)
                val item = selectedFileItems.values.first()
                val file = item.getFile()
                if (file == null) {
                    FilesBlockingOperationHandler.load(
                        FileOperation.ApplyIntention(UploadSource.Empty, listOf(item))
                    )
                } else {
                    openFile(file)
                }
            }
            // Splits the selection into items that already have a local file and items that do
            // not.
            filesActionSheet.duplicateAction = {
                setActionMode(false)
                ItemListAnalytics.logEvent("files_file_export_click", null)
                val existing = ArrayList<File>()
                val absent = ArrayList<FileItem>()
                for (item in selectedFileItems.values) {
                    val file = item.getFile()
                    if (file != null) {
                        existing.add(file)
                    } else {
                        absent.add(item)
                    }
                }
                if (absent.size == 0) {
                    sendFilesIntent(existing)
                } else {
                    FilesBlockingOperationHandler.load(
                        FileOperation.ApplyIntention(UploadSource.LocalFiles(existing), absent)
                    )
                }
            }
        }
    }

    private var selectionEnabled = false
    private var backEnabled = false

    /**
     * A null or missing file is only logged, and no dialog is shown.
     */
    protected fun openFile(file: File?) {
        if (file != null && file.exists()) {
            try {
                // Hands a content Uri, not the raw path, to the viewer contract; the viewer's
                // return is handled by onFileToUploadPicked.
                openFileLauncher.launch(with(FilesHelper) { file.toContentUri() })
                // Runs only after launch() did not throw, so a file with no matching app is never
                // recorded. The recorded path, lastModified and current folder are what
                // FilesHelper.checkOpenedFileChanged later has available.
                FilesHelper.setOpenedFile(OpenedFileInfo(
                    absolutePath = file.absolutePath,
                    lastModified = file.lastModified(),
                    dir = navActivityVM.filesPath
                ))
            } catch (e: ActivityNotFoundException) {
                // With the activity gone a dialog cannot be shown, so the message is only logged.
                getString(R.string.l_notification_unsupportedFile).let { message ->
                    if (isActivityAlive(activity)) {
                        DialogHelper.showMessageDialog(activity, message)
                    } else {
                        logError(TAG, message)
                    }
                }
            } catch (throwable: Throwable) {
                logError(TAG, "Unknown error while opening file", throwable)
            }
        } else {
            logError(TAG, "File does not exist")
        }
    }

    /**
     * The public URL goes in as the text and the item name as the subject; the MIME type is then
     * set from the URL before FilesHelper wraps the intent.
     */
    private fun shareLink(fileItem: FileItem) {
        val shareIntent = Intent(Intent.ACTION_SEND).also {
            it.putExtra(Intent.EXTRA_TEXT, fileItem.getPublicUrl())
            it.putExtra(Intent.EXTRA_SUBJECT, fileItem.name)
        }
        try {
            shareIntent.also { intent ->
                startActivity(
                    Uri.parse(fileItem.getPublicUrl())?.let { uri ->
                        intent.type = FilesHelper.getMimeType(uri.toString())
                        FilesHelper.createShareIntent(
                            requireContext(),
                            intent,
                            arrayListOf(uri),
                            FilesHelper.ShareTypes.ExtraText
                        )
                    }
                )
            }
        } catch (e: ActivityNotFoundException) {
            val message = getString(R.string.l_notification_unsupportedFile)
            // Called with context, not requireContext(), so no exception is thrown here if the
            // fragment has been detached.
            DialogHelper.showMessageDialog(context, message)
        }
    }

    /**
     * An empty list, or a missing first file, returns silently and sends nothing.
     */
    private fun sendFilesIntent(files: List<File>) {
        if (files.isEmpty()) return
        val file = files[0].let {
            if (!it.exists()) return
            it
        }
        val inContent = arrayListOf<Uri>()
        // The first file's content Uri sets the intent type, and later files may only widen it.
        val shareIntent = Intent().apply {
            val uriOfFile = with(FilesHelper) { file.toContentUri() }
            if (uriOfFile != null) {
                inContent.add(uriOfFile)
                type = uriOfFile.getMimeType()
            }
            if (files.size > 1) {
                // Falls back to "*/*" once the files differ in their top-level MIME type
                var isSingleType = true
                // Later files that no longer exist, or that have no content Uri, are skipped and
                // not sent.
                for (i in 1 until files.size) {
                    files[i].let {
                        if (!it.exists()) return@let
                        val uri = with(FilesHelper) { it.toContentUri() } ?: return@let
                        inContent.add(uri)
                        if (isSingleType && uri.getMimeType()
                                .substringBefore("/") != type?.substringBefore("/")
                        ) {
                            isSingleType = false
                        }
                    }
                }
                if (!isSingleType) {
                    type = "*/*"
                }
                if (inContent.size > 0) {
                    action = Intent.ACTION_SEND_MULTIPLE
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, inContent)
                }
            } else {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, inContent[0])
            }
            // Read permission is granted on the content Uris so the receiving app can open them.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        try {
            val intent = FilesHelper.createShareIntent(
                requireContext(),
                shareIntent,
                inContent,
                FilesHelper.ShareTypes.ExtraStream
            )
            // The chooser starts only while the activity is at least RESUMED, so a result that
            // arrives in the background is dropped.
            if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true && intent != null) {
                startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            val message = getString(R.string.l_notification_unsupportedFile)
            DialogHelper.showMessageDialog(context, message)
        }
    }

    /**
     * Also registered as a field initializer. The returned uri is ignored, because the callback
     * only marks that the viewer has closed.
     */
    private val openFileLauncher = registerForActivityResult(
        FileContracts.ViewDocumentContract()
    ) { uri -> onFileToUploadPicked(uri) }

    /**
     * Brings the user back to the files home screen unless already there, then checks whether the
     * opened file changed while it was open.
     */
    private fun onFileToUploadPicked(uri: Uri?) {
        if (this !is FilesHomeFragment) {
            findNavController().navigate(R.id.action_to_files_home)
        }
        FilesHelper.checkOpenedFileChanged()
    }

    /**
     * Called with a Resource.Success and runs the base handling first; the match picks the
     * progress-dialog text. Operations with no branch only log.
     */
    override fun handleProgress(status: Resource.Success<FileOperation>) {
        super.handleProgress(status)
        when (status.value) {
            is FileOperation.CreateFolder -> {
                showProgressDialog(R.string.l_notification_creating)
            }
            is FileOperation.Rename -> {
                showProgressDialog(R.string.l_notification_renaming)
            }
            is FileOperation.DeleteItems -> {
                showProgressDialog(R.string.l_notification_deleting)
            }
            is FileOperation.CopyItems -> {
                showProgressDialog(R.string.l_notification_copying)
            }
            is FileOperation.MoveItems -> {
                showProgressDialog(R.string.l_notification_moving)
            }
            is FileOperation.ShareItems -> {
                // ShareItems is the operation used for removing links, so its progress text reads
                // as unshare.
                showProgressDialog(R.string.a_common_unshare)
            }
            is FileOperation.ItemDetails -> {
                showProgressDialog(
                    R.string.l_notification_sharing
                )
            }
            is FileOperation.ApplyIntention -> {
                showProgressDialog(
                    R.string.l_common_downloading
                )
            }
            else -> logDebug(TAG, "processing unknown operation")
        }
    }

    /**
     * Called with a Resource.Loading after the base handling; for each operation type it shows the
     * completion message or starts the follow-up step.
     */
    override fun handleLoading(status: Resource.Loading<FileOperation>) {
        super.handleLoading(status)
        when (status.value) {
            is FileOperation.CreateFolder -> {
                Toasts.showSuccess(
                    requireActivity(),
                    getString(R.string.l_notification_folderCreated)
                )
            }
            is FileOperation.Rename -> {
                // status.tag must hold the renamed FileItem here; any other type throws
                // ClassCastException in the cast below.
                val fileItem = (status.value as FileOperation.Rename).item
                // When the renamed folder is the one being browsed, the stored path moves to the
                // new path returned in status.tag. Without this it would point at a folder that
                // no longer exists.
                if (fileItem.isDirectory && navActivityVM.filesPath == fileItem.path) {
                    navActivityVM.filesPath = (status.tag as FileItem).path
                }
                val msgId =
                    if (fileItem.isDirectory) R.string.l_notification_folderRenamed
                    else R.string.l_notification_fileRenamed
                Toasts.showSuccess(
                    requireActivity(), getString(msgId)
                )
            }
            is FileOperation.DeleteItems -> {
                val items = (status.value as FileOperation.DeleteItems).items
                // A single deleted folder gets its own message; everything else, including one
                // file, uses the plural count.
                if (items.size == 1 && items[0].isDirectory) {
                    Toasts.showSuccess(
                        requireActivity(),
                        getString(R.string.l_notification_folderDeleted)
                    )
                } else {
                    Toasts.showSuccess(
                        requireActivity(),
                        getQuantityString(
                            R.plurals.l_notification_itemsDeleted, items.size
                        )
                    )
                }
            }
            is FileOperation.CopyItems -> {
                Toasts.showSuccess(
                    requireActivity(),
                    getQuantityString(
                        R.plurals.l_notification_itemsCopied,
                        (status.value as FileOperation.CopyItems).items.size
                    )
                )
            }
            is FileOperation.MoveItems -> {
                Toasts.showSuccess(
                    requireActivity(),
                    getQuantityString(
                        R.plurals.l_notification_itemsMoved,
                        (status.value as FileOperation.MoveItems).items.size
                    )
                )
            }
            is FileOperation.ShareItems -> {
                Toasts.showSuccess(
                    requireActivity(), getString(R.string.l_notification_linkDeleted)
                )
            }
            is FileOperation.ItemDetails -> {
                // status.tag carries the item returned for ItemDetails, which by now has the
                // public URL that shareLink reads.
                shareLink(status.tag as FileItem)
            }
            is FileOperation.ApplyIntention -> {
                val intention = (status.value as FileOperation.ApplyIntention).intention
                when {
                    intention is UploadSource.Empty -> {
                        // status.tag must be the list of files fetched for the request; an empty
                        // list gives null, which openFile only logs.
                        openFile((status.tag as List<File>).firstOrNull())
                    }
                    intention is UploadSource.LocalFiles -> {
                        // The local files come first, then the fetched ones, so the first local
                        // file sets the share type in sendFilesIntent.
                        val allFiles = ArrayList<File>()
                        allFiles.addAll(intention.localFiles)
                        allFiles.addAll(status.tag as List<File>)
                        sendFilesIntent(allFiles)
                    }
                }
            }
            else -> logDebug(TAG, "unknown operation succeeded")
        }
    }

    /**
     * Returns false when the base class has already handled the failure; otherwise it shows an
     * error here and returns true.
     */
    override fun handleFailure(status: Resource.Failure<FileOperation>): Boolean {
        // prgResult is the main error title and msgResult the optional detail line; a null title
        // leads to the generic showError path.
        var prgResult: String? = null
        var msgResult: String? = null
        val overriddenProgress = super.handleFailure(status)
        if (!overriddenProgress) {
            when (status.value) {
                is FileOperation.CreateFolder -> {
                    prgResult = getString(R.string.l_notification_createFolderError)
                    if (status.error is InvalidFileNameException) {
                        // An error code without a branch leaves msgResult null, so the toast shows
                        // only the title.
                        when ((status.error as InvalidFileNameException).errorCode) {
                            InvalidFileNameException.ErrorCode.INVALID_SYMBOLS -> {
                                msgResult = getString(R.string.l_notification_folderSymbolError)
                            }
                            InvalidFileNameException.ErrorCode.INVALID_LENGTH -> {
                                msgResult = getString(R.string.l_notification_folderNameLongError)
                            }
                            InvalidFileNameException.ErrorCode.ENDS_WITH_DOT -> {
                                msgResult = getString(R.string.l_notification_folderNameDotError)
                            }
                            else -> {}
                        }
                    } else if (status.error is AlreadyExistsException) {
                        msgResult = getString(R.string.l_notification_folderNameError)
                    }
                }
                is FileOperation.Rename -> {
                    // Each message below is chosen in a folder form and a file form, based on the
                    // item being renamed.
                    val isFolder = (status.value as FileOperation.Rename).item.isDirectory
                    prgResult = getString(
                        if (isFolder) R.string.l_notification_renameFolderError
                        else R.string.l_notification_renameFileError
                    )
                    if (status.error is InvalidFileNameException) {
                        when ((status.error as InvalidFileNameException).errorCode) {
                            InvalidFileNameException.ErrorCode.INVALID_SYMBOLS -> {
                                msgResult = getString(
                                    if (isFolder) R.string.l_notification_folderSymbolError
                                    else R.string.l_notification_fileSymbolError
                                )
                            }
                            InvalidFileNameException.ErrorCode.INVALID_LENGTH -> {
                                msgResult = getString(
                                    if (isFolder) R.string.l_notification_folderNameLongError
                                    else R.string.l_notification_fileNameLongError
                                )
                            }
                            InvalidFileNameException.ErrorCode.ENDS_WITH_DOT -> {
                                msgResult = getString(
                                    if (isFolder) R.string.l_notification_folderNameDotError
                                    else R.string.l_notification_fileNameDotError
                                )
                            }
                            else -> {}
                        }
                    } else if (status.error is AlreadyExistsException) {
                        msgResult = getString(
                            if (isFolder) R.string.l_notification_folderNameError
                            else R.string.l_notification_fileNameError
                        )
                    }
                }
                is FileOperation.MoveItems -> {
                    // Only SameFolderException gets a custom message; any other move error leaves
                    // prgResult null and falls back to showError.
                    if (status.error is SameFolderException) {
                        prgResult = getString(R.string.l_notification_sameFolderError)
                        msgResult = getString(R.string.l_common_chooseDiffFolder)
                    }
                }
                else -> {
                    // Operations without a case, such as copy or delete, always use the generic
                    // error display; status.error must be non-null here, or the !! throws.
                    showError(status.error!!)
                    return true
                }
            }
            // A custom title is shown as a toast with its detail; without one, the raw error is
            // shown instead.
            if (prgResult.isNullOrEmpty()) {
                showError(status.error!!)
            } else {
                Toasts.showError(requireActivity(), prgResult, msgResult)
            }
            return true
        }
        return false
    }

}
