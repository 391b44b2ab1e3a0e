/*
 * Draws a divider drawable between horizontally laid out RecyclerView items and reserves room for
 * it. getItemOffsets adds the divider's intrinsic width on the right of every item except the last
 * adapter item. onDrawOver then paints the divider into that gap, centred vertically in the
 * parent.
 */
package com.evsatro.evsatro.ui.files.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class DividerItemDecoration(context: Context, resId: Int) : RecyclerView.ItemDecoration() {
    private var divider: Drawable? = ContextCompat.getDrawable(context, resId)
    private val childBounds = Rect()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // save and restore bracket the clip so that it does not affect later drawing on the same
        // canvas.
        c.save()
        val top: Int
        val bottom: Int
        if (parent.clipToPadding) {
            // Centres the divider vertically: with paddingTop 0, height 100 and a divider 20 high,
            // top is 40 and bottom is 60.
            top = parent.paddingTop + (parent.height - divider!!.intrinsicHeight) / 2
            bottom = top + divider!!.intrinsicHeight
            c.clipRect(
                parent.paddingLeft, top,
                parent.width - parent.paddingRight, bottom
            )
        } else {
            top = (parent.height - divider!!.intrinsicHeight) / 2
            bottom = top + divider!!.intrinsicHeight
        }
        val childCount = parent.childCount
        // Stops before the last attached child, which matches the empty offset given to the last
        // item.
        for (i in 0 until childCount - 1) {
            val child = parent.getChildAt(i)
            val layoutManager = parent.layoutManager
            layoutManager?.getDecoratedBoundsWithMargins(child, childBounds)
            // Adding translationX keeps the divider next to items that are being moved by
            // animation.
            val right =
                childBounds.right + child.translationX.roundToInt()
            val left = right - divider?.intrinsicWidth!!
            divider?.setBounds(left, top, right, bottom)
            divider?.draw(c)
        }
        c.restore()
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == state.itemCount - 1) {
            outRect.setEmpty()
            return
        }
        outRect[0, 0, divider!!.intrinsicWidth] = 0
    }
}
