/*
 * Sets up the activity's shared chrome (bottom navigation, floating action button, toolbar
 * scrolling, app bar dragging) each time a fragment's view is created, and runs a custom
 * contextual action mode. Subclasses steer the setup by overriding the open getters, which
 * setupNavigation reads right after super.onViewCreated. startActionMode hides the toolbar
 * contents, slides the bottom navigation away and moves the FAB to the bottom. Its destroy
 * callback undoes these steps, calls showNavControls, and then calls the caller's onDestroy. Back
 * presses end the whole task instead of popping a back stack.
 */
package com.evsatro.evsatro.ui

import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import com.evsatro.evsatro.ui.utils.setVisible
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.vestel.cloud.R

abstract class BaseNavFragment : BaseFragment() {

    private var toolbarCollapsed = false
    private var scrollable = false
    private var actionMode: ActionMode? = null
    private var actionModeTitle: TextView? = null
    private var actionModeBar: View? = null

    /**
     * Null until setSavedState is called; readProgressDialog returns it unchanged, so callers must
     * handle all three values.
     */
    private var savedState: Boolean? = null
    fun setSavedState(state: Boolean?) {
        this.savedState = state
    }

    fun readProgressDialog(): Boolean? {
        return savedState
    }

    private var navHidden = false

    open fun getNavHidden(): Boolean {
        return navHidden
    }

    open fun setNavHidden(navHidden: Boolean) {
        this.navHidden = navHidden
    }

    /**
     * Nothing in this class writes this field, so the FAB stays hidden unless a subclass overrides
     * getFabHidden.
     */
    private var fabHidden = true

    open fun getFabHidden(): Boolean {
        return fabHidden
    }

    open fun getScrollable(): Boolean {
        return scrollable
    }

    open fun setToolbarCollapsed (collapsed: Boolean) {
        toolbarCollapsed = collapsed
    }

    open fun setScrollable(enable: Boolean) {
        scrollable = enable
    }

    fun getActionMode(): ActionMode? = actionMode
    private fun setActionMode(mode: ActionMode?) {
        actionMode = mode
    }

    fun getActionModeTitle(): TextView? = actionModeTitle

    /**
     * finishAffinity closes this activity and every activity below it with the same affinity.
     */
    private val onBackPressedCallback: () -> Unit = {
        requireActivity().finishAffinity()
    }

    override val onBackPressed: (() -> Any?)?
        get() = onBackPressedCallback

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupNavigation(view)
    }

    fun setupNavigation(hostView: View) {
        // Hidden navigation forces the stored scroll flag off, so the toolbar stays pinned unless
        // a subclass overrides getScrollable.
        if (getNavHidden()) {
            setToolbarCollapsed(false)
            setScrollable(false)
        }
        bottomNavView?.setVisible(!getNavHidden())
        requireActivity().findViewById<View>(R.id.floating_action_button)?.setVisible(!getFabHidden())

        // The safe cast yields null when the app bar is not in a CoordinatorLayout; the drag
        // callback is then skipped.
        val barLayoutParams = appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams
        toolbar?.let {
            // 21 = scroll | enterAlways | snap
            (it.layoutParams as AppBarLayout.LayoutParams)
                .setScrollFlags(if (getScrollable()) 21 else 0)
        }
        val behavior = barLayoutParams?.behavior as? AppBarLayout.Behavior
        // Stops the user from collapsing or expanding the app bar by dragging it directly.
        behavior?.setDragCallback(NonDraggableCallback())
    }

    /**
     * viewId must name a layout that contains action_mode_title, or getActionModeTitle returns
     * null. navVisible picks the bar background and decides whether the toolbar scroll flags are
     * restored on exit.
     */
    fun startActionMode(
        viewId: Int,
        navVisible: Boolean,
        onDestroy: () -> Unit
    ) {
        val callback = object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = true

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = true

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = true

            override fun onDestroyActionMode(mode: ActionMode?) {
                toolbar?.let {
                    for (v in it.children) v.setVisible(true)
                    // Scroll flags come back only when navigation was visible; otherwise they stay
                    // at the 0 set when the mode started.
                    if (navVisible == true) {
                        it.layoutParams.let {
                            (it as AppBarLayout.LayoutParams)
                                .setScrollFlags(21)
                        }
                    }
                }
                // Reverses the BOTTOM gravity that startActionMode applies to the FAB.
                activity?.findViewById<FloatingActionButton>(R.id.floating_action_button)
                    ?.let {
                        (it.layoutParams as? CoordinatorLayout.LayoutParams)
                            ?.gravity = Gravity.TOP
                    }
                setActionMode(null)
                showNavControls()
                onDestroy()
            }
        }

        // Null when the host is not a NavActivity; the inflated custom view is then never
        // attached.
        actionMode = (activity as? NavActivity)?.startSupportActionMode(callback)
        val view = layoutInflater.inflate(viewId, null)
        actionModeTitle = view.findViewById(R.id.action_mode_title)
        actionMode?.customView = view
        actionModeBar = activity?.window?.decorView
            ?.findViewById(R.id.action_mode_bar)
        actionModeBar?.apply {
            setBackgroundResource(
                if (navVisible)
                    R.drawable.action_bar_bg
                else
                    R.drawable.action_bar_no_divider_bg
            )
        }

        bottomNavView?.let { bottomNavBehavior?.slideDown(it) }

        toolbar?.apply {
            // INVISIBLE keeps each child's layout space, so the toolbar height does not change
            // while the action mode covers it.
            for (v in children) v.visibility = View.INVISIBLE
            (layoutParams as AppBarLayout.LayoutParams).setScrollFlags(0)
        }

        // Expands the app bar without animation, and with scroll flags at 0 it stays expanded for
        // the whole mode.
        appBarLayout?.apply { setExpanded(true, false) }

        activity?.findViewById<FloatingActionButton>(R.id.floating_action_button)
            ?.apply {
                layoutParams?.let { (it as? CoordinatorLayout.LayoutParams)?.gravity = Gravity.BOTTOM }
            }
    }

    class NonDraggableCallback : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout) = false
    }

}
