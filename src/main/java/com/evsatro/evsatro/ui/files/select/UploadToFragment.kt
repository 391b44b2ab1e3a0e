/*
 * Lets the user choose a destination folder for the URIs passed in the navigation arguments, then
 * starts uploading them there. On confirm, each URI's file name is checked against the adapter's
 * current listing. With no clashes, every URI uploads; otherwise a dialog offers to upload only
 * the non-clashing ones (positive) or all of them (negative), in OverwriteMode.UPDATE. Starting an
 * upload stores the path, navigates to the files home and shows a toast.
 */
package com.evsatro.evsatro.ui.files.select

import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.tool.getFileFromUri
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.dismissDialog
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.vestel.cloud.R
import kotlin.LazyThreadSafetyMode

class UploadToFragment : SelectBaseFragment() {

    override val titleText by lazy(LazyThreadSafetyMode.NONE) { getString(R.string.l_files_uploadToTitle) }
    override val confirmBtnText by lazy(LazyThreadSafetyMode.NONE) { getString(R.string.a_common_upload) }

    /**
     * Once true, onDestroyView skips dismissing the dialog and its navigation call.
     */
    private var uploadStarted = false

    private var conflictDialog: AlertDialog? = null

    /**
     * Both maps are keyed by file name, so two URIs with the same name keep only the last one in
     * each map.
     */
    private val conflictFiles = mutableMapOf<String, Uri>()
    private val nonConflictUris = mutableMapOf<String, Uri>()

    private val safeArgs: FileUploadArgs by navArgs()

    override fun closeScreen() {
        // Finishing counts as handled, so onDestroyView leaves navigation alone.
        uploadStarted = true
        activity?.finishAndRemoveTask()
    }

    override fun navigateBack() {
        closeScreen()
    }

    override fun confirmSelection() {
        findNameConflicts()
        if (conflictFiles.isEmpty()) {
            // Uploads every argument URI, including any whose file name could not be resolved and
            // which is therefore in neither map.
            startUpload(safeArgs.uris.asList())
        } else {
            // One clash uses the single-file message; otherwise the plural gets the clash count
            // and the total URI count, for example 2 and 5.
            val message = if (conflictFiles.size == 1)
                getString(R.string.l_files_uploadFileConflictMessage)
            else
                resources.getQuantityString(
                    R.plurals.l_files_uploadFilesConflictMessage,
                    conflictFiles.size,
                    conflictFiles.size,
                    safeArgs.uris.size
                )
            conflictDialog = DialogHelper.showThreeButtonDialog(
                requireActivity(),
                message, null,
                R.string.a_common_no,
                R.string.a_common_yes,
                0,
                object : DialogHelper.ListDialogListener {
                    override fun onPositive() {
                        // Only non-clashing URIs; if there are none, startUpload closes the screen
                        // instead.
                        startUpload(nonConflictUris.values.toList())
                    }

                    override fun onNegative() {
                        // Uploads every URI, the clashing ones included, in UPDATE mode.
                        startUpload(safeArgs.uris.asList())
                    }

                    // The neutral button is given text id 0 and does nothing.
                    override fun onNeutral() {}
                }
            )
        }
    }

    private fun findNameConflicts() {
        safeArgs.uris.forEach { uri ->
            val file = getFileFromUri(context, uri)
            // The name is everything after the last '/'; URIs with no resolvable file are skipped.
            val filename = file?.absolutePath?.substringAfterLast('/')
            if (filename != null) {
                if (adapter.hasFileWithName(filename)) {
                    conflictFiles[filename] = uri
                } else {
                    nonConflictUris[filename] = uri
                }
            }
        }
    }

    private fun startUpload(uris: List<Uri>) {
        // An empty list starts nothing and closes the screen.
        if (uris.isNotEmpty()) {
            // Set before navigating away so onDestroyView does no cleanup.
            uploadStarted = true
            FilesHelper.uploadFilesFromUrisWithStatusMonitoring(
                uris,
                currentPath,
                FileUploader.OverwriteMode.UPDATE
            )
            navigateToHome()
            Toasts.showSuccess(
                requireActivity(),
                getQuantityString(
                    R.plurals.l_files_willBeUploadedMessage,
                    uris.size
                )
            )
        } else {
            closeScreen()
        }
    }

    private fun navigateToHome() {
        // Stores the chosen path on the activity view model before navigating.
        navActivityVM.filesPath = currentPath
        // Navigation is deferred until the lifecycle is at least STARTED.
        lifecycleScope.launchWhenStarted {
            findNavController().navigate(R.id.action_to_files_home)
        }
    }

    override fun onDestroyView() {
        // Leaving without an upload or close dismisses the conflict dialog and pops the back
        // stack, unless the activity is on its root destination.
        if (!uploadStarted && !(activity as NavActivity).isOnRoot) {
            dismissDialog(conflictDialog)
            findNavController().popBackStack()
        }
        super.onDestroyView()
    }
}
