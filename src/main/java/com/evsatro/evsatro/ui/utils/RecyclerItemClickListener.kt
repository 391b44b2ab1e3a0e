/*
 * Routes clicks and long clicks on list item views to two abstract callbacks, along with the
 * position, data and id stored on each view. bindView writes these values into view tags and
 * installs this one instance as the click, long-click and touch listener. The handlers read the
 * tags back, so a view must be bound before it is clicked.
 */
package com.evsatro.evsatro.ui.utils

import android.view.MotionEvent
import android.view.View
import com.vestel.cloud.R

abstract class RecyclerItemClickListener : View.OnClickListener,
    View.OnLongClickListener, View.OnTouchListener {

    abstract fun onItemClick(view: View, position: Int, data: Any?, id: Any?)

    abstract fun onItemLongClick(view: View, position: Int, data: Any?, id: Any?): Boolean

    fun bindView(view: View, position: Int, data: Any?, id: Any?) {
        // Binding a recycled view again overwrites all four tags, so the handlers see the latest
        // position and data.
        view.setTag(R.id.recycler_item_click_support_view, view)
        view.setTag(R.id.recycler_item_click_support_pos, position)
        view.setTag(R.id.recycler_item_click_support_data, data)
        view.setTag(R.id.recycler_item_click_support_id, id)
        view.setOnClickListener(this)
        view.setOnLongClickListener(this)
        view.setOnTouchListener(this)
    }

    override fun onClick(v: View) {
        // The cast to Int throws if the view was never passed through bindView.
        val pos = v.getTag(R.id.recycler_item_click_support_pos) as Int
        val data = v.getTag(R.id.recycler_item_click_support_data)
        val id = v.getTag(R.id.recycler_item_click_support_id)
        onItemClick(v, pos, data, id)
    }

    override fun onLongClick(v: View): Boolean {
        val pos = v.getTag(R.id.recycler_item_click_support_pos)
        val data = v.getTag(R.id.recycler_item_click_support_data)
        val id = v.getTag(R.id.recycler_item_click_support_id)
        return onItemLongClick(v, pos as Int, data, id)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning false leaves the touch unconsumed, so the click and long-click handling still
        // runs.
        return false
    }
}
