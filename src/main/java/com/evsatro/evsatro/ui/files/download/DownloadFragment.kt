/*
 * Shows a download screen for the file item from the navigation arguments, then opens it once it
 * is available. On first creation it either opens a file already present locally or has
 * DownloadFileVM start downloading. It then renders the view model's state as progress text, a
 * failure report, or navigation on success. The back press and the toolbar back button both ask
 * for confirmation before cancelling and leaving.
 */
package com.evsatro.evsatro.ui.files.download

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.files.utils.getFile
import com.evsatro.evsatro.ui.files.utils.isEbookAdobe
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.vestel.cloud.R

class DownloadFragment : BaseFragment() {
    /**
     * Kept so onDestroyView can dismiss a dialog that is still showing when the view goes away.
     */
    private var dialog: AlertDialog? = null

    override val navVisible: Boolean? = false
    override val isDividerVisible: Boolean = false
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val stubLayoutRes = R.layout.fragment_download_file

    private val navArgs: DownloadFragmentArgs by navArgs()
    private val fileItem by lazy { navArgs.fileItem }
    /**
     * Formatted once and reused on every progress update.
     */
    private val fileSizeStr by lazy { formatByteCount(fileItem.size) }

    private val viewModel by viewModels<DownloadFileVM>()

    override val onBackPressed: (() -> Any?)? = this::showCancelDialog

    private fun showCancelDialog() {
        dialog = DialogHelper.showYesNoDialog(
            requireContext(), getString(R.string.l_files_cancelDownloadingFile)
            , callback = object : DialogHelper.DialogCallback {
                // Cancels before popping so the transfer for the tracked item is stopped as the
                // screen is left.
                override fun onConfirm() {
                    viewModel.cancelDownload()
                    findNavController().popBackStack()
                }

                override fun onCancel() {}
            })

    }

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<View?>(R.id.toolbar_back)?.setOnClickListener { showCancelDialog()
        }
    }

    private fun onFirstViewCreated(savedInstanceState: Bundle?) {
        // A non-null getFile() means the content is already local, so no download is started.
        if (fileItem.getFile() != null) navigateToOpen(fileItem)
        else viewModel.startDownload(fileItem)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // A saved state means the fragment is being recreated and the view model already holds the
        // download. Starting or opening again is skipped, and the observer below replays the
        // current state.
        if (savedInstanceState == null) onFirstViewCreated(savedInstanceState)
        view.findViewById<AppCompatTextView>(ViewIds.fileNameText).text = fileItem.name
        viewModel.state.observe(viewLifecycleOwner, Observer { state ->
            when (state) {
                is DownloadState.Failed -> onOperationFailed(
                    state.throwable, tag = "Download file item"
                )
                is DownloadState.InProgress -> {
                    // Zero progress, as set when a download starts, shows a plain downloading
                    // label with the icon hidden. Any positive value shows the loaded and total
                    // byte counts instead.
                    if (state.progress > 0f) {
                        view.findViewById<AppCompatImageView?>(ViewIds.progressIcon)
                            ?.setVisible(true)
                        view.findViewById<AppCompatTextView?>(ViewIds.progressText)
                            ?.text = getProgressText(state.progress)
                    } else {
                        view.findViewById<AppCompatImageView?>(ViewIds.progressIcon)
                            ?.setVisible(false)
                        view.findViewById<AppCompatTextView?>(ViewIds.progressText)
                            ?.setText(R.string.l_common_downloading)
                    }
                }
                is DownloadState.Success -> navigateToOpen(state.fileItem)
            }
        })
    }

    override fun onDestroyView() {
        if (dialog?.isShowing == true) dialog?.dismiss()
        super.onDestroyView()
    }

    private fun getProgressText(progress: Float): String {
        // For progress 0.25 and size 4000000, loaded is 1000000. It is formatted with the integer
        // byte-count pattern and shown next to the cached total size.
        val loaded = (progress * fileItem.size).toLong()
        val bc = getString(R.string.l_common_byteCountFormatInteger)
        return getString(
            R.string.l_common_galleryProgressFormat, formatByteCount(loaded, bc), fileSizeStr
        )
    }

    private fun navigateToOpen(item: FileItem) {
        // Adobe ebook items open in the PDF viewer; every other item goes to the open-with screen.
        if (item.isEbookAdobe()) findNavController().navigate(
            DownloadFragmentDirections.toPdfViewerAction(
                item
            )
        )
        else findNavController().navigate(
            DownloadFragmentDirections.toOpenWithAction(item)
        )
    }
}
