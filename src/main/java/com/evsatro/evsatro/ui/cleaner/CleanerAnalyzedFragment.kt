/*
 * Shows the result of a storage analysis and lets the user choose what to clean. In onCreate it
 * collects the items and their combined size from every cleaner whose state is analyzed with a
 * non-empty list. When the view is ready it shows that total, the storage usage bars and one row
 * per type. Each row's checkbox and size label follow the selection map
 * CleanerHelper.cleanerItems, which the checkbox handler rewrites and the clean button passes to
 * CleanerHelper.clean. refreshTypeState must run after any change to that map so the checkbox and
 * button match it.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.doOnPreDraw
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.ui.cleaner.select.CleanerSelectDirections
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.CheckBoxState
import com.evsatro.evsatro.ui.view.CustomCheckBox
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import com.vestel.cloud.R

class CleanerAnalyzedFragment : CleanerBaseFragment() {
    override val isDividerVisible: Boolean
        get() = analyzed
    override val stubLayoutRes: Int
        get() = R.layout.fragment_cleaner_analyzed

    override val toolbarLayoutRes: Int
        get() = R.layout.toolbar_title_btn

    /**
     * Analyzed items per type. Only types with a non-empty result are added, in the order
     * CleanerHelper.cleaners yields them.
     */
    private val itemsByType = LinkedHashMap<CleanerType, List<CleanableItem>>()
    /**
     * Sum of the sizes in itemsByType across all types. It is filled in onCreate, which the
     * framework runs before onViewReady reads it.
     */
    private var totalBytes = 0L
    private var analyzed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The analysis results are read once here, so the screen shows this snapshot and not later
        // changes to the cleaner states.
        CleanerHelper.cleaners.forEach { (type, cleaner) ->
            val analyzedState = cleaner.state.value as? CleanerState.Analyzed<*> ?: return@forEach
            val items = analyzedState.items ?: return@forEach
            if (items.isEmpty()) return@forEach

            // reduce throws on an empty list, so the isEmpty check above has to stay before it.
            // This local value shadows the field, hence this.totalBytes below.
            val totalBytes = items.map { it.size }.reduce { acc, size -> acc + size }

            itemsByType[type] = items
            this.totalBytes += totalBytes
        }
    }

    override fun onToolbarAttached(toolbar: Toolbar) {
        super.onToolbarAttached(toolbar)
        toolbar.findViewById<TextView>(R.id.toolbar_action_btn)?.apply {
            setText(R.string.a_common_scan)
            setOnClickListener {
                // The scan button starts a full analysis, run through the storage permission
                // wrapper.
                runWithStoragePermission { CleanerHelper.analyze(full = true) }
            }
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // The clean button passes the shared selection map as it stands when the button is tapped.
        requireView().findViewById<AppCompatButton>(ViewIds.clean_button)
            .setOnClickListener { runWithStoragePermission { CleanerHelper.clean(CleanerHelper.cleanerItems) } }

        // Show the total size with two fraction digits
        val byteCountFormat = getString(R.string.l_common_byteCountFormatFloat)
        val dotIndex = byteCountFormat.indexOf('.')
        // This replaces the single character after the first '.' with '2'. For a format such as
        // "%.1f %s" the result is "%.2f %s".
        val bytesTemplate = byteCountFormat.replaceRange(dotIndex + 1, dotIndex + 2, "2")
        // The number and the unit are taken as the first two space-separated pieces of the
        // formatted text.
        val parts = formatByteCount(totalBytes, bytesTemplate, 1000L).split(" ")
        requireView().findViewById<AppCompatTextView>(ViewIds.cleanable_size_value).text = parts[0]
        requireView().findViewById<AppCompatTextView>(ViewIds.cleanable_size_unit).text = parts[1]

        showPermDeniedToast()

        // Every cleaner type gets a row update. Types without a row resolve to null views in the
        // find functions.
        CleanerHelper.cleaners.keys.forEach { updateTypeRow(it) }
    }

    private fun findTypeView(type: CleanerType): View? {
        return when (type) {
            CleanerType.APK -> view?.findViewById(ViewIds.apk_row)
            CleanerType.PHOTO -> view?.findViewById(ViewIds.photo_row)
            CleanerType.THUMBNAIL -> view?.findViewById(ViewIds.thumbnail_row)
            CleanerType.DOWNLOAD -> view?.findViewById(ViewIds.download_row)
            else -> null
        }
    }

    private fun findCheckBox(type: CleanerType): CustomCheckBox? {
        return when (type) {
            CleanerType.APK -> view?.findViewById(ViewIds.apk_checkbox)
            CleanerType.PHOTO -> view?.findViewById(ViewIds.photo_checkbox)
            CleanerType.THUMBNAIL -> view?.findViewById(ViewIds.thumbnail_checkbox)
            CleanerType.DOWNLOAD -> view?.findViewById(ViewIds.download_checkbox)
            else -> null
        }
    }

    private fun findSizeText(type: CleanerType): AppCompatTextView? {
        return when (type) {
            CleanerType.APK -> view?.findViewById(ViewIds.apk_size)
            CleanerType.PHOTO -> view?.findViewById(ViewIds.photo_size)
            CleanerType.THUMBNAIL -> view?.findViewById(ViewIds.thumbnail_size)
            CleanerType.DOWNLOAD -> view?.findViewById(ViewIds.download_size)
            else -> null
        }
    }

    /**
     * Fills in the storage usage text and the main progress bar, then sizes the second bar to show
     * usage after cleaning.
     */
    private fun showPermDeniedToast() {
        val info = CleanerHelper.getStorageInfo()

        val text = getString(
            R.string.l_common_galleryProgressFormat,
            formatByteCount(info.used, getString(R.string.l_common_byteCountFormatFloat), 1000L),
            formatByteCount(info.total, getString(R.string.l_common_byteCountFormatInteger), 1000L)
        )
        // This is the used share as a percentage. For example, 32 GB used of 64 GB gives 50.0.
        val progress = info.used.toFloat() * 100 / info.total
        requireView().findViewById<AppCompatTextView>(ViewIds.storage_used_text).text =
            getString(R.string.l_common_usedSpaceFormat, text, progress)
        requireView().findViewById<ProgressBar>(ViewIds.storage_actual_progress).progress = progress.toInt()

        val hint = requireView().findViewById<View>(ViewIds.storage_actual_progress)

        // The bar width is only known once the layout is measured
        hint.doOnPreDraw {
            val progressBarCurrent = requireView().findViewById<ProgressBar>(ViewIds.storage_clean_progress)
            progressBarCurrent.layoutParams = progressBarCurrent.layoutParams.apply {
                // The second bar's width scales the measured first bar by the usage that would
                // remain after cleaning. For example, a width of 1000 px, 40 used, 10 cleanable
                // and 100 total gives 300 px.
                width = (it.measuredWidth * ((info.used - totalBytes).toFloat() / info.total)).toInt()
            }
        }
    }

    private fun updateTypeRow(type: CleanerType) {
        val typeView = findTypeView(type)
        // The row is hidden when the type has no analyzed items.
        typeView.setVisible(!itemsByType[type].isNullOrEmpty())

        val size = itemsByType[type]?.map { it.size }?.sum() ?: 0L
        if (size > 0) {
            // The size shown is the selected part of this type against its full analyzed size.
            var sizeSelected = CleanerHelper.cleanerItems[type]!!.map { it.size }.sum()
            findSizeText(type)?.text = CleanerHelper.formatUsage(sizeSelected, size)
            refreshTypeState(type)

            val checkBox = findCheckBox(type)
            checkBox?.setOnClickListener {
                sizeSelected = 0L
                // A checked or partly checked box clears this type's selection, and an unchecked
                // box selects every analyzed item. refreshTypeState then derives the new box state
                // from the map.
                when ((it as CustomCheckBox).state) {
                    CheckBoxState.CHECKED -> CleanerHelper.cleanerItems[type] = mutableListOf()
                    CheckBoxState.UNCHECKED -> {
                        CleanerHelper.cleanerItems[type] = itemsByType[type]!!.toMutableList()
                        sizeSelected = size
                    }
                    CheckBoxState.SEMICHECKED -> CleanerHelper.cleanerItems[type] = mutableListOf()
                }
                refreshTypeState(type)
                findSizeText(type)?.text = CleanerHelper.formatUsage(sizeSelected, size)
            }

            // Photo and thumbnail rows toggle the checkbox on a tap. The other rows open a
            // selection screen for their type.
            if (type == CleanerType.PHOTO || type == CleanerType.THUMBNAIL) {
                findTypeView(type)?.setOnClickListener { findCheckBox(type)?.callOnClick() }
            } else {
                findTypeView(type)?.setOnClickListener {
                    val direction = CleanerSelectDirections.toDirections(type)
                    findNavController().navigate(direction)
                }
            }
        }
    }

    /**
     * The states are decided by item counts, not by which items are selected. With 3 analyzed
     * items, 3 selected gives CHECKED, 0 gives UNCHECKED and 1 gives SEMICHECKED. The equal-count
     * test comes first.
     */
    private fun refreshTypeState(type: CleanerType) {
        findCheckBox(type)?.apply {
            state = when {
                itemsByType[type]!!.size == CleanerHelper.cleanerItems[type]!!.size -> CheckBoxState.CHECKED
                CleanerHelper.cleanerItems[type]!!.isEmpty() -> CheckBoxState.UNCHECKED
                else -> CheckBoxState.SEMICHECKED
            }
        }

        // The total is summed over every type in the selection map, so the button shows the
        // selection across the whole screen.
        val needToClean = CleanerHelper.cleanerItems.values.map { it.map { it.size }.sum() }.sum()

        requireView().findViewById<AppCompatButton>(ViewIds.clean_button).apply {
            this.isEnabled = needToClean > 0
            text = if (needToClean == 0L)
                getString(R.string.a_common_clean)
            else
                getString(R.string.a_common_cleanSize, formatByteCount(needToClean))
        }
    }
}
