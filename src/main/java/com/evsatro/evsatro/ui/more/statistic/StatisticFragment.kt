/*
 * Shows the current user's storage usage statistics on a screen that has a back-arrow toolbar and
 * no navigation bar. Once the view is ready, it reads the storage stats of the user profile from
 * ConnectionManager. It then builds one StorageUsageItem per file type, holding a localized name,
 * a size and a count. The finished list goes to StatisticAdapter in a single assignment, and the
 * toolbar back button navigates up.
 */
package com.evsatro.evsatro.ui.more.statistic

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.work.ConnectionManager
import com.vestel.cloud.R

class StatisticFragment : BaseFragment() {
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val navVisible: Boolean = false
    override val stubLayoutRes: Int = R.layout.fragment_more_statistic

    private val adapter: StatisticAdapter by lazy(LazyThreadSafetyMode.NONE) { StatisticAdapter() }

    /**
     * Maps the file type keys from the storage stats to localized labels. The map is built on
     * first use, which needs the fragment to be attached because getString reads resources. A key
     * that is missing from the map gives a null name for its row.
     */
    private val typeNames: Map<String, String> by lazy(LazyThreadSafetyMode.NONE) {
        mapOf(
            "all" to getString(R.string.l_storageUsageType_all),
            "unknown" to getString(R.string.l_storageUsageType_unknown),
            "archive" to getString(R.string.l_storageUsageType_archive),
            "binary" to getString(R.string.l_storageUsageType_binary),
            "video" to getString(R.string.l_storageUsageType_video),
            "audio" to getString(R.string.l_storageUsageType_audio),
            "vector" to getString(R.string.l_storageUsageType_vector),
            "application" to getString(R.string.l_storageUsageType_app),
            "code" to getString(R.string.l_storageUsageType_code),
            "font" to getString(R.string.l_storageUsageType_font),
            "database" to getString(R.string.l_storageUsageType_db),
            "image" to getString(R.string.l_storageUsageType_image),
            "system" to getString(R.string.l_storageUsageType_system),
            "internet" to getString(R.string.l_storageUsageType_internet),
            "settings" to getString(R.string.l_storageUsageType_settings),

            "ebook" to getString(R.string.l_storageUsageType_ebook),
            "spreadsheet" to getString(R.string.l_storageUsageType_spreadsheet),
            "document_office" to getString(R.string.l_storageUsageType_officeDoc),
            "emaildata" to getString(R.string.l_storageUsageType_emailData),
            "document" to getString(R.string.l_storageUsageType_document),
            "presentation_office" to getString(R.string.l_storageUsageType_officePresentation),
            "spreadsheet_office" to getString(R.string.l_storageUsageType_officeSpreadsheet),
            "presentation" to getString(R.string.l_storageUsageType_presentation),
            "ebook_adobe" to getString(R.string.l_storageUsageType_adobe),
            "document_text" to getString(R.string.l_storageUsageType_textDocument),
        )
    }

    private fun onBackClicked(fragment: StatisticFragment, v: View) {
        fragment.findNavController().navigateUp()
    }

    /**
     * Both toolbar views are looked up as nullable. A toolbar layout without a title or a back
     * button is left as it is rather than failing.
     */
    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView?>(R.id.toolbar_title)?.let {
            it.text = getString(R.string.l_settings_statisticsTitle)
        }
        toolbar.findViewById<View?>(R.id.toolbar_back)?.let { v ->
            v.setOnClickListener { onBackClicked(this, it) }
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // The layout manager is set before the adapter, so rows can be laid out as soon as
        // loadStatistics assigns the items.
        view.findViewById<RecyclerView>(R.id.rvStatistic).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.rvStatistic).adapter = adapter
        loadStatistics()
    }

    private fun loadStatistics() {
        // When the profile has no stats (null), nothing is assigned and the list stays empty.
        ConnectionManager.getUserProfile().getStorageStats()?.let { it ->
            val items = mutableListOf<StorageUsageItem>()

            for (fileType in it.fileTypes)
                // Rows keep the order of fileTypes. For example, the type "ebook" becomes a row
                // labelled l_storageUsageType_ebook, while an unmapped type gets a null name.
                items.add(StorageUsageItem(typeNames[fileType], it.getSizeOf(fileType), it.getCountOf(fileType)))

            // A single assignment, so the adapter's setter refreshes the rows once for the whole
            // list.
            adapter.items = items
        }
    }
}
