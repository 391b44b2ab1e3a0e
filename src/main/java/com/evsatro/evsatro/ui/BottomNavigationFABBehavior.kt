/*
 * Keeps a FloatingActionButton above a ToastsLayout inside a CoordinatorLayout. The behaviour
 * declares a dependency on any ToastsLayout sibling. When that sibling moves or resizes, it sets
 * the button's translationY so the button follows it. When the sibling is removed, the button's
 * translation is reset to zero.
 */
package com.evsatro.evsatro.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.evsatro.evsatro.ui.view.ToastsLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

class BottomNavigationFABBehavior(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<FloatingActionButton>(context, attrs) {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: FloatingActionButton, dependency: View): Boolean =
        dependency is ToastsLayout

    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: FloatingActionButton,
        dependency: View
    ): Boolean = moveAboveDependency(child, dependency)

    override fun onDependentViewRemoved(
        parent: CoordinatorLayout,
        child: FloatingActionButton,
        dependency: View
    ) {
        child.translationY = 0f
    }

    private fun moveAboveDependency(view: View, dependency: View): Boolean {
        if(dependency is ToastsLayout) {
            val oldTranslation = view.translationY
            // For example, with a toast 120 px tall and a translationY of 0, the button moves up
            // by 120. As the toast slides down by 120, the button returns to 0.
            val newTranslation = dependency.translationY - dependency.height
            view.translationY = newTranslation
            // Tells CoordinatorLayout whether the child actually moved.
            return (oldTranslation != newTranslation)
        }
        return false
    }
}
