package com.evsatro.evsatro.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior

/**
 * Behaviour of the bottom navigation in a CoordinatorLayout: hidden while the content scrolls
 * down, shown when it scrolls back, and shown on request by sliding or at once. Offset listeners
 * hear the bar's translation (0 shown, its height hidden) as it moves.
 */
class BottomNavigationBehavior<V : View>(context: Context?, attrs: AttributeSet?) :
    HideBottomViewOnScrollBehavior<V>(context, attrs) {

    private var locked = false
    private var child: V? = null
    private val offsetListeners = mutableListOf<(Float) -> Unit>()

    val currentOffset: Float get() = child?.translationY ?: 0f

    fun getCollapsedHeight(): Int = currentOffset.toInt()

    fun isBottomNavHidden(): Boolean = child.let { it != null && it.translationY >= it.height }

    fun addOffsetListener(listener: (Float) -> Unit) { offsetListeners.add(listener) }

    fun removeOffsetListener(listener: (Float) -> Unit) { offsetListeners.remove(listener) }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        this.child = child
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun slideUp(child: V) = super.slideUp(child).also { track(child) }

    override fun slideDown(child: V) = super.slideDown(child).also { track(child) }

    private fun track(child: V) {
        child.animate().setUpdateListener { offsetListeners.toList().forEach { it(child.translationY) } }
    }

    fun isLocked(): Boolean = locked

    fun slideUp(child: V?, animate: Boolean) {
        if (child == null) return
        if (animate) slideUp(child) else showImmediately(child)
    }

    fun showImmediately(child: V?) {
        child?.animate()?.cancel()
        child?.translationY = 0f
        offsetListeners.toList().forEach { it(0f) }
    }
}
