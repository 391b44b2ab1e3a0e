/*
 * A fast-scroll list that can carry a sticky header decoration and consumes touches that land on
 * that header, treating a press there as a header click. While the list is disabled, or when more
 * than one pointer is down, it claims the touches itself so they never reach its children.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.evsatro.evsatro.ui.view.fastscroll.FastScrollRecyclerView

class StickyRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FastScrollRecyclerView(context, attrs, defStyle) {

    /**
     * Keeps a reference for hit-testing touches and also registers the decoration for drawing;
     * header taps need both.
     */
    fun setStickyDecoration(shd: HeaderItemDecoration) {
        headerDecoration = shd
        addItemDecoration(shd)
    }

    private var headerDecoration: HeaderItemDecoration? = null

    /** Nested scrolling (the bars collapsing with the list) is on only while the list overflows. */
    fun refreshNestedScrolling() {
        // Posting defers the check until queued layout work has run, so height and scroll range
        // reflect the current content.
        post { isNestedScrollingEnabled = computeVerticalScrollRange() > height }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return if (isEnabled && e.pointerCount <= 1) {
            if (headerDecoration != null) {
                val child = headerDecoration!!
                val rTop = 0f
                val rBot: Float = child.headerHeight.toFloat()
                // Touches inside the sticky header are consumed here
                if (e.y in rTop..rBot) {
                    if (e.action == 0) {
                        headerDecoration?.handleHeaderClick()
                        return true
                    }
                    return true
                } else {
                    super.onInterceptTouchEvent(e)
                }
            } else {
                super.onInterceptTouchEvent(e)
            }
        } else {
            // Intercepts multi-touch and disabled-state events so that children never see them.
            true
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isEnabled) {
            super.onTouchEvent(event)
        } else {
            true
        }
    }
}
