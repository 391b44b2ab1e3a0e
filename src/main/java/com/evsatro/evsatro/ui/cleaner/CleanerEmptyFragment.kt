/*
 * Offers one scan button that starts CleanerHelper.analyze(true), but only from inside
 * runWithStoragePermission's block.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.evsatro.evsatro.ViewIds
import com.vestel.cloud.R

class CleanerEmptyFragment : CleanerBaseFragment() {
    private val layoutId = R.layout.fragment_cleaner_empty
    override val stubLayoutRes: Int get() = layoutId

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        (this.view?.findViewById<View>(ViewIds.emptyScanButton) as AppCompatButton).setOnClickListener { onStartScanClicked(it) }
    }

    private fun onStartScanClicked(it: View) {
        runWithStoragePermission {
            CleanerHelper.analyze(true)
        }
    }
}
