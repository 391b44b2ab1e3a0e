/*
 * Folder picker whose confirm passes the current folder path and a list of the selected file items
 * to moveItems, then lets the base class navigate up.
 */
package com.evsatro.evsatro.ui.files.select

import com.vestel.cloud.R

class MoveToFragment : SelectBaseFragment() {

    override fun confirmSelection() {
        val path = currentPath
        val selected = selectedFileItems.values

        moveItems(path, selected.toList())
        super.confirmSelection()
    }

    override val titleText: String by lazy(LazyThreadSafetyMode.NONE) { getString(R.string.l_common_moveTo) }

    override val confirmBtnText: String by lazy(LazyThreadSafetyMode.NONE) { getString(R.string.a_common_move) }
}
