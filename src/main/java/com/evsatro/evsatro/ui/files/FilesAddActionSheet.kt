/*
 * Bottom sheet offering upload, scan and create-folder actions. The host assigns the three
 * nullable callbacks, and each row's click passes its callback to the inherited
 * dismissWithCallback.
 */
package com.evsatro.evsatro.ui.files

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.vestel.cloud.R

class FilesAddActionSheet : BaseBottomSheetDialogFragment() {
    /**
     * Any callback may stay null. Tapping a row whose callback is null does nothing.
     */
    var uploadCallback: (() -> Unit)? = null
    var createFolderCallback: (() -> Unit)? = null
    var scanCallback: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sheet_files_add, container, false)
        // The rows are looked up by ViewIds ids, so sheet_files_add must contain
        // LinearLayoutCompat views with those ids. If one is missing, the click-listener call
        // throws.
        view.findViewById<LinearLayoutCompat>(ViewIds.Id.upload).setOnClickListener(::onUploadClicked)
        view.findViewById<LinearLayoutCompat>(ViewIds.Id.scan).setOnClickListener(::onScanClicked)
        view.findViewById<LinearLayoutCompat>(ViewIds.Id.createFolder).setOnClickListener(::onCreateFolderClicked)
        return view
    }

    private fun onUploadClicked(view: View) {
        uploadCallback?.let { dismissWithCallback(it) }
    }

    private fun onScanClicked(view: View) {
        scanCallback?.let { dismissWithCallback(it) }
    }

    private fun onCreateFolderClicked(view: View) {
        createFolderCallback?.let { dismissWithCallback(it) }
    }
}
