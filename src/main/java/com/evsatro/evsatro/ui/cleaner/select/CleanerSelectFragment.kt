/*
 * Lets the user pick which analysed items of one cleaner are kept for cleaning. The cleaner type
 * comes from the navigation arguments. The item list is read once from that cleaner's Analyzed
 * state. The selection lives in CleanerHelper.cleanerItems under the same type, so it outlives
 * this screen. Row taps change that stored list through the adapter, while the toolbar check box
 * replaces it outright and re-points the adapter at the new list. Back and Done both only navigate
 * up, leaving the stored selection in place.
 */
package com.evsatro.evsatro.ui.cleaner.select

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.ui.cleaner.CleanerBaseFragment
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import com.vestel.cloud.R
import kotlin.LazyThreadSafetyMode

class CleanerSelectFragment : CleanerBaseFragment() {

    override val toolbarLayoutRes: Int
        get() = R.layout.toolbar_title_back_checkbox
    override val stubLayoutRes: Int
        get() = R.layout.fragment_cleaner_select

    private var titleView: TextView? = null
    private var selectAllCheckBox: AppCompatCheckBox? = null

    private val args by navArgs<CleanerSelectFragmentArgs>()
    /**
     * Evaluated on first use and then cached; it throws if no cleaner is registered for the type
     * or if that cleaner's state is not Analyzed at that moment.
     */
    private val analyzedItems: List<CleanableItem> by lazy(LazyThreadSafetyMode.NONE) {
        (CleanerHelper.cleaners[args.cleanerType]!!.state.value as CleanerState.Analyzed<*>).items
    }

    /**
     * A getter rather than a stored field, so every read sees whatever list the map holds now,
     * including one just swapped in by select-all.
     */
    private val selectedItems: MutableList<CleanableItem>
        get() = CleanerHelper.cleanerItems[args.cleanerType]!!

    override fun onToolbarAttached(toolbar: Toolbar) {
        titleView = toolbar.findViewById(R.id.toolbar_title)

        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(this::onBackClicked)

        selectAllCheckBox = toolbar.findViewById<AppCompatCheckBox>(R.id.toolbar_checkbox)?.also { checkBox ->
            checkBox.setOnCheckedChangeListener(this::onSelectAllChanged)
        }
    }

    private val adapter = CleanerSelectAdapter()

    private fun onBackClicked(view: View) {
        findNavController().navigateUp()
    }

    private var allSelected = false

    /**
     * Looked up on each access through requireView, so these work only while the fragment's view
     * exists.
     */
    private val rvList: RecyclerView get() = requireView().findViewById(R.id.rvList)
    private val bDone: View get() = requireView().findViewById(R.id.bDone)

    /**
     * The new check state is not used; the current counts decide. With 3 of 5 chosen it stores a
     * fresh copy of all 5, and with 5 of 5 it stores an empty list.
     */
    private fun onSelectAllChanged(button: CompoundButton?, isChecked: Boolean) {
        if (selectedItems.size != analyzedItems.size) {
            CleanerHelper.cleanerItems[args.cleanerType] = analyzedItems.toMutableList()
        } else {
            CleanerHelper.cleanerItems[args.cleanerType] = mutableListOf()
        }
        // The map now holds a new list object, so the adapter has to be given it, or row taps
        // would keep changing the old list.
        adapter.selectedItems = selectedItems
        adapter.notifyDataSetChanged()
        updateTitle()
    }

    private fun updateTitle() {
        titleView?.text = getQuantityString(
            R.plurals.l_common_selected,
            selectedItems.size
        )
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        rvList.layoutManager = LinearLayoutManager(requireContext())
        rvList.adapter = adapter
        rvList.isNestedScrollingEnabled = false
        // Set before submitItems so the holders created for the first rows capture this callback.
        adapter.onSelectionChanged = {
            allSelected = true
            updateTitle()
        }
        adapter.selectedItems = selectedItems
        adapter.submitItems(analyzedItems)

        bDone.setOnClickListener(this::onDoneClicked)

        updateTitle()
    }

    private fun onDoneClicked(view: View) {
        findNavController().navigateUp()
    }
}
