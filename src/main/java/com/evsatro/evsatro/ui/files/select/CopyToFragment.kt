/*
 * Folder picker whose confirm passes the current folder path and a list of the selected file items
 * to copyItems, then lets the base class navigate up.
 */
package com.evsatro.evsatro.ui.files.select

import com.vestel.cloud.R

class CopyToFragment : SelectBaseFragment() {

    override fun confirmSelection() {
        val path = currentPath
        val selected = selectedFileItems.values

        copyItems(path, selected.toList())
        super.confirmSelection()
    }

    override val titleText: String by lazy(LazyThreadSafetyMode.NONE) { getString(R.string.l_common_copyTo) }

    override val confirmBtnText: String by lazy(LazyThreadSafetyMode.NONE) { getString(R.string.a_files_paste) }
}
