/*
 * A swipe-to-refresh layout that ignores gestures near its left or right edge, with the edge
 * widths read from attributes.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.evsatro.evsatro.ViewIds

class SwipeRefreshLayout constructor(
    context: Context,
    attrs: AttributeSet?,
) : androidx.swiperefreshlayout.widget.SwipeRefreshLayout(context, attrs) {

    private var leftEdgeWidth = 0f
    private var rightEdgeWidth = 0f

    init {
        val styledAttrs = context.theme.obtainStyledAttributes(attrs, ViewIds.Styleable.SwipeRefreshLayout, 0, 0)

        leftEdgeWidth = styledAttrs.getDimension(0, 0f)
        // Indexes 0 and 2 hold the left and right edge widths; both default to 0, which turns off
        // that side's check.
        rightEdgeWidth = styledAttrs.getDimension(2, 0f)

        styledAttrs.recycle()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return ev.pointerCount == 1 && !isEdgeTouch(ev) && super.onInterceptTouchEvent(ev)
    }

    /**
     * E.g. with width 1080 and right edge 48, a touch at x 1040 is past 1032, so it counts as an
     * edge touch and is not intercepted.
     */
    private fun isEdgeTouch(event: MotionEvent) = event.x < leftEdgeWidth || event.x > width - rightEdgeWidth

}
