/*
 * Lets the user pick files from the file list and returns them to the calling activity as content
 * URIs in a result intent, then finishes and removes the task. Taps toggle selection through the
 * adapter's interaction controller, and the fragment mirrors that selection in selectedItems while
 * updating the title and the confirm button. On confirm, items that already have a local file go
 * straight into selectedFiles, and the rest are loaded through FilesBlockingOperationHandler.
 * handleLoading adds the loaded files and sends the result. operationPending and resultSent link
 * that asynchronous step to onPause, which retries a load still pending and cancels when no result
 * was sent.
 */
package com.evsatro.evsatro.ui.files.select

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.files.operations.FileOperation
import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.UploadSource
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.evsatro.ui.utils.dismissDialog
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.vestel.cloud.R
import java.io.File
import java.util.LinkedHashSet
import kotlin.LazyThreadSafetyMode

class SelectFilesFragment : SelectBaseFragment() {

    override val titleText by lazy(LazyThreadSafetyMode.NONE) { getString(R.string.a_files_selectFiles) }
    override val confirmBtnText by lazy(LazyThreadSafetyMode.NONE) { getString(R.string.a_common_done) }
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_close

    private var selectionDialog: AlertDialog? = null
    /**
     * LinkedHashSet keeps tap order and drops duplicates, and that order carries through to the
     * clip data built in returnFiles.
     */
    private val selectedItems = LinkedHashSet<FileItem>()
    /**
     * Items with no local file, rebuilt from scratch on each confirm.
     */
    private val unresolvedItems = mutableListOf<FileItem>()
    private val selectedFiles = LinkedHashSet<File>()
    /**
     * True from the start of the load until handleLoading or handleFailure sees the ApplyIntention
     * operation.
     */
    private var operationPending = false
    /**
     * Set only after RESULT_OK is set; onPause reads it to decide whether to cancel.
     */
    private var resultSent = false

    override fun closeScreen() {
        activity?.finishAndRemoveTask()
    }

    override fun navigateBack() {
        closeScreen()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Selection is cleared after transfer mode starts, so the screen opens with nothing
        // selected and confirm stays disabled until the first tap.
        adapter.startTransferMode()
        selectedItems.clear()
        adapter.setAllSelected(false)
        view.findViewById<View>(ViewIds.confirm_panel).setVisible(true)
        view.findViewById<View>(ViewIds.confirm_button).isEnabled = false
    }

    override fun onFileClicked(view: View?, position: Int, fileItem: FileItem, id: String) {
        val controller = adapter.itemInteractionController!!
        // toggleSelection returns the item's new state: true adds it to the mirror set, false
        // removes it.
        if (controller.toggleSelection(view, position, fileItem, id)) selectedItems.add(fileItem)
        else selectedItems.remove(fileItem)

        updateTitle(controller.getSelectedCount())
        // The button state is based on the controller's count, not on selectedItems.
        requireView().findViewById<View>(ViewIds.confirm_button).isEnabled = controller.getSelectedCount() != 0
    }

    private fun updateTitle(selectedCount: Int): TextView? {
        val textView = titleView
        // A positive count, for example 3, shows the plural string chosen for that count; zero
        // restores the plain title.
        textView?.text = if (selectedCount > 0) getQuantityString(
                R.plurals.l_common_selected,
                selectedCount
            )
        else
            titleText
        return textView
    }

    override fun confirmSelection() {
        unresolvedItems.clear()
        selectedFiles.clear()
        selectedItems.forEach { item ->
            val file = item.getFile()
            // items without a local file have to be fetched first
            val added = file?.let { selectedFiles.add(it) }
            if (added == null) {
                unresolvedItems.add(item)
            }
        }
        // For example, with 3 selected items of which 2 are local, the remaining 1 is loaded
        // first; with all 3 local, the result is sent at once.
        if (unresolvedItems.isEmpty()) {
            returnFiles(selectedFiles)
        } else {
            operationPending = true
            FilesBlockingOperationHandler.load(
                FileOperation.ApplyIntention(
                    UploadSource.Remote,
                    unresolvedItems
                )
            )
        }
    }

    override fun handleLoading(status: Resource.Loading<FileOperation>) {
        super.handleLoading(status)
        // Other operations get only the base handling. If the tag is not a List, files is null,
        // and only the files resolved before the load are returned.
        if (status.value is FileOperation.ApplyIntention) {
            operationPending = false
            val files = status.tag as? List<File>
            files?.forEach { selectedFiles.add(it) }
            returnFiles(selectedFiles)
        }
    }

    override fun handleFailure(status: Resource.Failure<FileOperation>): Boolean {
        // Only the pending flag is cleared; selectedItems is kept, and the base class decides the
        // return value.
        if (status.value is FileOperation.ApplyIntention) {
            operationPending = false
        }
        return super.handleFailure(status)
    }

    /**
     * Every file must map to a content URI; the first one that does not cancels the whole result
     * and closes the screen. clipData collects every URI, while intent.data ends up holding the
     * last one.
     */
    private fun returnFiles(file: Set<File>) {
        val intent = Intent()
        var clipData: ClipData? = null
        file.forEach {
            val fileUri = with(FilesHelper) { it.toContentUri() }
            if (fileUri == null) {
                activity?.setResult(RESULT_CANCELED, intent)
                closeScreen()
                return
            }
            if (clipData == null) {
                // The first URI creates the clip with a null label; each later URI is appended as
                // a new item.
                clipData = ClipData.newRawUri(null, fileUri)
            } else {
                clipData!!.addItem(ClipData.Item(fileUri))
            }
            intent.data = fileUri
        }
        intent.clipData = clipData
        // Lets the receiving app read the returned content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity?.setResult(RESULT_OK, intent)
        resultSent = true
        closeScreen()
    }

    override fun onPause() {
        dismissDialog(selectionDialog)
        // A load still outstanding when the screen pauses is handed to retry().
        if (operationPending) FilesBlockingOperationHandler.retry()
        // With no result sent and the activity not on its root destination, the screen reports a
        // cancel and closes.
        if (!resultSent && !(activity as NavActivity).isOnRoot) {
            activity?.setResult(RESULT_CANCELED)
            closeScreen()
        }
        super.onPause()
    }
}
