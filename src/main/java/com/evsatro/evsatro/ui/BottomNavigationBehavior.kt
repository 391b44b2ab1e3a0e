package com.evsatro.evsatro.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior

/**
 * Behaviour of the bottom navigation in a CoordinatorLayout: hidden while the content scrolls
 * down, shown when it scrolls back, and shown on request by sliding or at once.
 */
class BottomNavigationBehavior<V : View>(context: Context?, attrs: AttributeSet?) :
    HideBottomViewOnScrollBehavior<V>(context, attrs) {

    private var locked = false

    fun isLocked(): Boolean = locked

    fun slideUp(child: V?, animate: Boolean) {
        if (child == null) return
        if (animate) slideUp(child) else showImmediately(child)
    }

    fun showImmediately(child: V?) {
        child?.animate()?.cancel()
        child?.translationY = 0f
    }
}
