/*
 * Shows live scan progress. For each cleaner in CleanerHelper.cleaners, a coroutine bound to the
 * view lifecycle collects that cleaner's state, and every emission triggers refresh. refresh
 * rebuilds the total from the current state of all cleaners, writes the number and unit into two
 * text views, and appends one row per cleaner type the first time that type reports a positive
 * size. foundTypes keeps growing across refreshes, while shownTypes stops a type from getting a
 * second row and is emptied whenever the view is rebuilt. The stop button asks for confirmation
 * before cancelling all cleaners.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.R as ViewIds
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.vestel.cloud.R
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class CleanerAnalyzingFragment : CleanerBaseFragment() {

    override val stubLayoutRes: Int = R.layout.fragment_cleaner_analyzing
    private val foundTypes = mutableSetOf<CleanerType>()
    private val shownTypes = mutableSetOf<CleanerType>()

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(ViewIds.id.stopScanningButton).setOnClickListener { onStopScanningClick(it) }
        shownTypes.clear()
        for (cleaner in CleanerHelper.cleaners.values) {
            // The view lifecycle scope ends collection when the view is destroyed, so refresh does
            // not run against views that are gone.
            viewLifecycleOwner.lifecycleScope.launch {
                // The emitted value is ignored because refresh reads state.value from every
                // cleaner, so a change in any one of them recomputes the whole total.
                cleaner.state.collect {
                    refresh()
                }
            }
        }
    }

    private fun onStopScanningClick(view: View) {
        // The dialog reference is stored on the shared root view model.
        rootVM.dialog = DialogHelper.showYesNoDialog(
            requireContext(),
            null,
            getString(R.string.l_cleaner_stopScanningConfirmation),
            R.string.a_cleaner_stopScanning,
            R.string.a_cleaner_continueScanning,
            object : DialogHelper.DialogCallback {
                override fun onConfirm() {
                    CleanerHelper.cancelAll()
                }

                override fun onCancel() {}
            },
        )
    }

    private fun refresh() {
        // The total starts from zero on each call, so repeated emissions never count a size twice.
        var totalUseless: Long = 0
        for (cleaner in CleanerHelper.cleaners.values) {
            (cleaner.state.value as? CleanerState.Analyzing)?.let { analyzing ->
                if (analyzing.size > 0) {
                    // An Analyzing state carries one running size. Only positive sizes add to the
                    // total and mark the type as found.
                    totalUseless += analyzing.size
                    foundTypes.add(cleaner.type)
                }
            }
            (cleaner.state.value as? CleanerState.Analyzed<*>)?.let { analyzing ->
                for (item in analyzing.items) {
                    // An Analyzed state holds items. For example, items of 0, 300 and 200 bytes
                    // add 500 and mark the type as found.
                    if (item.size > 0) {
                        totalUseless += item.size
                        foundTypes.add(cleaner.type)
                    }
                }
            }
        }
        // Expects the number and the unit separated by a space. Index 0 is shown as the number and
        // index 1 as the unit.
        val bytes = formatByteCount(totalUseless).split(" ")
        val tvSizeUnit = view?.findViewById<AppCompatTextView>(ViewIds.id.sizeUnitText)
        // A zero size gets its unit letter swapped for the one at index 2 of the byte units
        tvSizeUnit?.text = if (bytes[0] == "0") {
            val byteUnits = com.evsatro.evsatro.tool.byteUnits
            bytes[1].replace(bytes[1][0], byteUnits[2])
        } else {
            bytes[1]
        }
        val tvSizeNumber = view?.findViewById<AppCompatTextView>(ViewIds.id.sizeNumberText)
        // Zero is always shown as "0.0", whatever the formatter returns for it.
        tvSizeNumber?.text = if (bytes[0] == "0") "0.0" else bytes[0]
        for (type in foundTypes) {
            // Checking shownTypes lets a type found on an earlier refresh be skipped, so the
            // container gets at most one row per type.
            if (!shownTypes.contains(type)) {
                shownTypes.add(type)
                // The row is inflated without a parent and then attached to itemsContainer below.
                val item = layoutInflater.inflate(R.layout.cleaner_analyzing_item, null)
                item.findViewById<AppCompatTextView>(ViewIds.id.itemTitle).text = when (type) {
                    CleanerType.PHOTO -> getString(R.string.l_cleaner_scanFoundUploadedPhotos)
                    CleanerType.DOWNLOAD -> getString(R.string.l_cleaner_scanFoundUnusedFiles)
                    CleanerType.APK -> getString(R.string.l_cleaner_scanFoundUnusedAPKFiles)
                    CleanerType.THUMBNAIL -> getString(R.string.l_cleaner_scanFoundThumbnails)
                    else -> "Unknown"
                }
                view?.findViewById<LinearLayoutCompat>(ViewIds.id.itemsContainer)?.addView(item)
            }
        }
    }
}
