/*
 * Shows the progress of a running clean. In onCreate it sums the sizes of every item in
 * CleanerHelper.cleanerItems to get the total. It then runs one collector per cleaner's state
 * flow, and any emission recomputes the cleaned bytes across all cleaners. The recomputation
 * refreshes the size text, the percentage and the circular bar, and appends a row for each cleaner
 * type that has reached Cleaned. The stop button asks for confirmation before calling
 * CleanerHelper.cancelAll.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.vestel.cloud.R
import kotlinx.coroutines.flow.collect

class CleanerCleaningFragment : CleanerBaseFragment() {
    private val layoutId= R.layout.fragment_cleaner_cleaning
    override val stubLayoutRes: Int get() = layoutId

    /**
     * Summed only in onCreate, so the total is fixed to the items present when the fragment is
     * created. Recreating the view does not add them again.
     */
    var totalSize: Long = 0L
    /**
     * Types whose cleaner has reached Cleaned. This set outlives the view, so rows for those types
     * are restored after recreation.
     */
    private val activeTypes = mutableSetOf<CleanerType>()
    /**
     * Types that already have a row in the current view's container; it keeps each row from being
     * inflated twice.
     */
    private val shownTypes = mutableSetOf<CleanerType>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CleanerHelper.cleanerItems.forEach { (_, list) ->
            list.forEach { item ->
                totalSize += item.size
            }
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        (this.view?.findViewById<View>(ViewIds.stopCleaningButton) as AppCompatButton).setOnClickListener { onCancelClicked(it) }
        // A new view starts with an empty container, so every active type must be added again.
        shownTypes.clear()
        CleanerHelper.cleaners.forEach { (_, cleaner) ->
            viewLifecycleOwner.lifecycleScope.launchWhenCreated {
                cleaner.state.collect {
                    // Each update re-reads the current state of every cleaner, not just the one
                    // that emitted.
                    updateProgress()
                }
            }
        }
    }

    private fun onCancelClicked(it: View) {
        rootVM.dialog = (
            DialogHelper.showYesNoDialog(
                requireContext(),
                null,
                getString(R.string.l_cleaner_stopCleaningConfirmation),
                R.string.a_cleaner_stopCleaning,
                R.string.a_cleaner_continueCleaning,
                object : DialogHelper.DialogCallback {
                    override fun onConfirm() {
                        CleanerHelper.cancelAll()
                    }

                    override fun onCancel() {}
                }
            )
        )
    }

    private fun updateProgress() {
        var cleaned = 0L
        CleanerHelper.cleaners.forEach { (_, cleaner) ->
            val cleaning = cleaner.state.value as? CleanerState.Cleaning
            // A Cleaning state adds its own size; sizes of zero or less are skipped.
            if (cleaning != null && cleaning.size > 0) {
                cleaned += cleaning.size
            }

            // A Cleaned state adds its items' positive sizes and marks its type as active.
            val cleanedState = cleaner.state.value as? CleanerState.Cleaned<*>
            if (cleanedState != null) {
                cleanedState.items.forEach { item ->
                    if (item.size > 0) cleaned += item.size
                }
                activeTypes.add(cleaner.type)
            }
        }

        view?.findViewById<AppCompatTextView>(ViewIds.cleanedSizeText)?.text =
            CleanerHelper.formatUsage(cleaned, totalSize, true)

        // For example, 250 bytes cleaned of a total of 1000 gives 0.25 × 100 = 25, and toInt
        // truncates any fraction.
        val cleanPercent = (cleaned.toFloat() / totalSize * 100).toInt()

        view?.findViewById<AppCompatTextView>(ViewIds.progressPercentText)?.text = cleanPercent.toString()
        view?.findViewById<CircularProgressBar>(ViewIds.cleaningProgressBar)?.setProgress(cleanPercent.toFloat())

        // Rows appear in activeTypes' insertion order, so they follow the order in which cleaners
        // finished.
        activeTypes.forEach { type ->
            if (!shownTypes.contains(type)) {
                shownTypes.add(type)
                val layout = layoutInflater.inflate(R.layout.cleaner_analyzing_item, null)
                layout.findViewById<AppCompatTextView>(ViewIds.analyzingItemTitle).text = when (type) {
                    CleanerType.PHOTO -> getString(R.string.l_cleaner_uploadedPhotosRemoved)
                    CleanerType.DOWNLOAD -> getString(R.string.l_cleaner_downloadsCleared)
                    CleanerType.APK -> getString(R.string.l_cleaner_apkFilesRemoved)
                    CleanerType.THUMBNAIL -> getString(R.string.l_cleaner_thumbnailsCleared)
                    else -> "Unknown"
                }
                view?.findViewById<LinearLayoutCompat>(ViewIds.cleanedTypesContainer)?.addView(layout)
            }
        }
    }
}
