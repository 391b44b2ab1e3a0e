/*
 * Shows one file's icon, name and size, with an Open button and toolbar back and more actions. The
 * file item comes from saved state or navigation arguments in onCreate. The offline-files stream
 * subscribed in onViewReady keeps it current, so Open uses the latest copy. The more action puts
 * this single item into the base fragment's action sheet. Operation results return through
 * handleLoading: a delete closes the screen and other tagged results replace the item. The offline
 * subscription lasts from onViewReady until onDestroyView.
 */
package com.evsatro.evsatro.ui.files.open

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.download.DownloadFragmentArgs
import com.evsatro.evsatro.ui.files.operations.FileOperation
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.vestel.cloud.R
import io.reactivex.disposables.Disposable
import java.io.Serializable

class OpenWithFragment : FilesOpBaseFragment() {
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back_more
    override val stubLayoutRes: Int = R.layout.fragment_open_with
    override val navVisible: Boolean? get() = false

    override val isDividerVisible: Boolean get() = false

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(::onBackClick)
        toolbar.findViewById<View>(R.id.toolbar_more)?.setOnClickListener(::onMoreClick)
    }

    private fun onBackClick(view: View) {
        findNavController().navigateUp()
    }

    private fun onMoreClick(view: View) {
        // The selection is emptied and then refilled with only this file, keyed by path, so the
        // action sheet acts on it alone.
        selectedFileItems.clear()
        selectedFileItems[fileItem.path] = fileItem
        showActionSheet()
    }

    private var disposable: Disposable? = null

    /**
     * It is set in onCreate before any view callback reads it. Offline updates and operation
     * results may replace it later.
     */
    private lateinit var fileItem: FileItem
    private val navArgs: DownloadFragmentArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over the navigation argument, so a recreated fragment keeps
        // the item as it was updated after navigation.
        fileItem = (savedInstanceState?.getSerializable(FILE_ITEM) ?: navArgs.fileItem) as FileItem
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(FILE_ITEM, fileItem)
        super.onSaveInstanceState(outState)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Each emission of the offline list may swap in a newer copy of this file.
        disposable = FileManager.offlineManager.getOfflineFiles(FilesHelper.getSortOrder())
            .subscribe(::onOfflineListUpdated)
        requireView().findViewById<AppCompatImageView>(ViewIds.Id.fileIcon).setImageResource(
            FilesHelper.getFileIconRes(fileItem)
        )
        requireView().findViewById<AppCompatTextView>(ViewIds.Id.fileName).text = fileItem.name
        requireView().findViewById<AppCompatTextView>(ViewIds.fileSize).text = formatByteCount(fileItem.size)
        requireView().findViewById<AppCompatButton>(ViewIds.Id.openButton).setOnClickListener(::onOpenClick)
    }

    private fun onOfflineListUpdated(list: List<FileItem>) {
        // Entries are matched by path. When no offline entry matches, the current item stays as it
        // is.
        list.firstOrNull { it.path == fileItem.path }?.let {
            fileItem = it
        }
    }

    private fun onOpenClick(view: View) {
        // getFile may return null, and that value goes to openFile unchanged.
        openFile(fileItem.getFile())
    }

    override fun onDestroyView() {
        // The subscription is disposed together with the view. onViewReady subscribes again if the
        // view is recreated.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun handleLoading(status: Resource.Loading<FileOperation>) {
        super.handleLoading(status)
        when(status.value) {
            is FileOperation.DeleteItems -> {
                // A deleted file has nothing left to show, so the screen closes.
                findNavController().navigateUp()
            }
            is FileOperation.MoveItems -> {
            }
            else -> {
                // Other operations may tag the status with the resulting item. A tag that isn't a
                // FileItem is ignored.
                val resultItem = status.tag as? FileItem
                resultItem?.let {
                    // The result keeps the old cachePath so the local copy can still be opened.
                    // Only the on-screen name is refreshed, not the icon or size.
                    fileItem = it.copy(cachePath = fileItem.cachePath)
                    requireView().findViewById<AppCompatTextView>(ViewIds.Id.fileName).text = it.name
                }
            }
        }
    }

    companion object {
        private const val FILE_ITEM = "file_item"
    }
}
