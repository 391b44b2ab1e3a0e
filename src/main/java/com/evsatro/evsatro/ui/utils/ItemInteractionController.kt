/*
 * Extends RecyclerItemClickListener to switch between plain clicks, which go to the listener, and
 * a selection mode that a long click enters. The long click also selects the item that was
 * pressed. Selected ids are kept in insertion order, and optional per-id AnimData sits in a map
 * for the adapter to read. Each selection change notifies the adapter and can leave selection mode
 * once nothing is selected.
 */
package com.evsatro.evsatro.ui.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Multiple selection manager for RecyclerView items.
 * Integration requires forwarding item events to it since this is not a
 * RecyclerView.Adapter subclass.
 *
 * There is no check if the passed ID does exist in the adapter, so be careful.
 */
class ItemInteractionController(
    private val listener: SelectionListener?,
    private val adapter: RecyclerView.Adapter<*>,
    private val retainAnimData: Boolean = false,
    private val notifyPerItem: Boolean = true,
    private var clearOnEmpty: Boolean = true
) : RecyclerItemClickListener() {

    /**
     * These are callbacks to the host. With a null listener, toggles neither notify the adapter
     * nor leave selection mode.
     */
    interface SelectionListener {
        fun onMultipleChoiceChanged(enabled: Boolean)
        fun onItemSelectionChanged(
            selected: Boolean,
            view: View?,
            position: Int,
            item: Any?,
            id: Any?
        )

        fun onItemClick(view: View?, position: Int, item: Any?, id: Any?)
    }

    private enum class Mode { NONE, MULTIPLE_CHOICE }

    /**
     * Reference to share the animation state between controller and the adapter.
     */
    class AnimData(val selected: Boolean = false, val animating: Boolean = false)

    private var mode: Mode = Mode.NONE
    /**
     * Holds per-id animation state for the adapter. Entries are removed only when
     * setMultipleChoiceMode runs with retainAnimData set to true.
     */
    private val selectionAnimData: HashMap<Any, AnimData> by lazy { HashMap() }
    private val selectedIds: MutableSet<Any> = LinkedHashSet()
    /**
     * This flag is checked only on long click, so it blocks only the long-click entry into
     * selection mode.
     */
    private var interactionEnabled = true

    fun setClearOnEmpty(clearOnEmpty: Boolean) {
        this.clearOnEmpty = clearOnEmpty
    }

    private fun getAnimDataMap(): HashMap<Any, AnimData> = selectionAnimData

    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
    }

    fun getSelectedCount(): Int = selectedIds.size
    fun isMultipleChoice(): Boolean = mode == Mode.MULTIPLE_CHOICE

    fun putAnimData(id: Any, data: AnimData) {
        getAnimDataMap()[id] = data
    }

    fun getAnimData(id: Any): AnimData? {
        return getAnimDataMap()[id]
    }

    fun isSelected(id: Any?): Boolean {
        return selectedIds.contains(id)
    }

    /**
     * The selection is emptied both on entering and on leaving the mode, and then every item is
     * rebound.
     */
    fun setMultipleChoiceMode(enabled: Boolean) {
        selectedIds.clear()
        if (retainAnimData)
            getAnimDataMap().clear()
        mode = if (enabled) Mode.MULTIPLE_CHOICE else Mode.NONE
        listener?.onMultipleChoiceChanged(enabled)
        adapter.notifyDataSetChanged()
    }

    override fun onItemClick(view: View, position: Int, item: Any?, id: Any?) {
        if (!isMultipleChoice()) {
            listener?.onItemClick(view, position, item, id)
            return
        }
        toggleSelection(view, position, item, id)
    }

    override fun onItemLongClick(view: View, position: Int, item: Any?, id: Any?): Boolean {
        // Returning false leaves the long click unconsumed when the mode is already on or
        // interaction is disabled.
        if (isMultipleChoice() || !interactionEnabled) return false
        setMultipleChoiceMode(true)
        toggleSelection(view, position, item, id)
        return true
    }

    fun toggleSelection(view: View?, position: Int, item: Any?, id: Any?): Boolean {
        // A null id is ignored. Otherwise the id flips its membership and the new state is
        // returned.
        id ?: return false
        val selected = !selectedIds.contains(id)
        if (selected)
            selectedIds.add(id)
        else
            selectedIds.remove(id)
        if (retainAnimData && !getAnimDataMap().containsKey(id))
            getAnimDataMap()[id] = AnimData()
        listener?.let {
            if (notifyPerItem)
                adapter.notifyItemChanged(position)
            else
                adapter.notifyDataSetChanged()
            listener.onItemSelectionChanged(selected, view, position, item, id)
            // Deselecting the last item while clearOnEmpty is set exits the mode, which also calls
            // onMultipleChoiceChanged(false).
            if (selectedIds.size == 0 && clearOnEmpty)
                setMultipleChoiceMode(false)
        }
        return selected
    }

    /**
     * Applies one state to all the ids at once, with a single full refresh and no per-item
     * callbacks.
     */
    fun setItemsSelected(selected: Boolean, ids: List<Any>) {
        ids.forEach { id ->
            if (selected)
                selectedIds.add(id)
            else
                selectedIds.remove(id)
            if (retainAnimData && !getAnimDataMap().containsKey(id)) {
                getAnimDataMap()[id] = AnimData()
            }
        }
        listener?.let {
            adapter.notifyDataSetChanged()
            if (selectedIds.size == 0 && clearOnEmpty)
                setMultipleChoiceMode(false)
        }
    }
}
