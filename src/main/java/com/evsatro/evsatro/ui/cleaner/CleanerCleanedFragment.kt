/*
 * Shows a summary after cleaning. When the view is ready, it reads each cleaner's current state
 * once. It sums item sizes over all Cleaned states for the title, then adds one row per cleaner
 * type whose cleaned total is positive. The screen does not update after that. The done button
 * starts a new analysis, but only once storage access is in place.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.R as ViewIds
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.vestel.cloud.R

class CleanerCleanedFragment : CleanerBaseFragment() {

    override val stubLayoutRes: Int = R.layout.fragment_cleaner_cleaned

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(ViewIds.id.doneButton).setOnClickListener {
            onDoneClick(it)
        }

        var totalCleaned = 0L
        for (cleaner in CleanerHelper.cleaners.values) {
            // Cleaners that are not in the Cleaned state add nothing to the total.
            val cleaned = (cleaner.state.value as? CleanerState.Cleaned<*>) ?: continue
            cleaned.items.forEach { totalCleaned += it.size }
        }
        val tvTitle = requireView().findViewById<AppCompatTextView>(ViewIds.id.freedUpTitle)
        tvTitle.text = getString(
            R.string.l_cleaner_freedUpTitle,
            formatByteCount(totalCleaned)
        )

        // Destructuring the map entry gives each cleaner's type key, which is used for its label.
        for ((type, cleaner) in CleanerHelper.cleaners) {
            val cleaned = (cleaner.state.value as? CleanerState.Cleaned<*>) ?: continue
            var size = 0L
            for (item in cleaned.items) {
                size += item.size
            }
            // A type whose items sum to zero or less gets no row. For example, two items of size 0
            // give 0 and are skipped.
            if (size <= 0) continue

            // The row is inflated without a parent and attached to itemsContainer on the next
            // line.
            val item = layoutInflater.inflate(R.layout.cleaner_cleaned_item, null)
            item.findViewById<AppCompatTextView>(ViewIds.id.itemTitle).text = buildCategoryLabel(type, size)
            this.view?.findViewById<LinearLayoutCompat>(ViewIds.id.itemsContainer)?.addView(item)
        }
    }

    private fun onDoneClick(view: View) {
        // The new analysis starts only after storage access is confirmed or granted.
        runWithStoragePermission {
            CleanerHelper.analyze(false)
        }
    }

    private fun buildCategoryLabel(type: CleanerType, size: Long): String {
        val categoryName = when (type) {
            CleanerType.PHOTO -> getString(R.string.l_cleaner_uploadedPhotos)
            CleanerType.DOWNLOAD -> getString(R.string.l_cleaner_downloads)
            CleanerType.APK -> getString(R.string.l_cleaner_apkFiles)
            CleanerType.THUMBNAIL -> getString(R.string.l_cleaner_thumbnails)
            else -> "Unknown"
        }
        // Produces text such as "<category> - <formatted size>", with the size formatted the same
        // way as the title.
        return "$categoryName - ${formatByteCount(size)}"
    }
}
