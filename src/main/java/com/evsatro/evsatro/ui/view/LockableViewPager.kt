/*
 * A ViewPager in which swiping, horizontal scroll checks and key paging can all be switched off
 * through swipeLocked.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var swipeLocked = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return try {
            // Intercepts only single-finger gestures; any exception from the superclass
            // interception is swallowed and treated as no intercept.
            !swipeLocked && event.pointerCount == 1 && super.onInterceptTouchEvent(event)
        } catch (e: Exception) {
            false
        }
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        // Reporting no scroll while locked makes the pager appear unable to scroll to the views
        // that query it.
        return !swipeLocked && super.canScrollHorizontally(direction)
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        return !swipeLocked && super.executeKeyEvent(event)
    }
}
