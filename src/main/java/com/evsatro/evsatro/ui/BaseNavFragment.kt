package com.evsatro.evsatro.ui

import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.b
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.g.ac
import com.evsatro.evsatro.ui.utils.setVisible
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.vestel.cloud.R

abstract class BaseNavFragment : BaseFragment() {

    private var toolbarCollapsed = false
    private var scrollable = false
    private var actionMode: b? = null
    private var actionModeTitle: TextView? = null
    private var actionModeBar: View? = null

    /**
     * Stored as given, null included; readProgressDialog returns it unchanged.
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
     * Starts hidden and has no setter here, so the FAB stays hidden unless a subclass overrides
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

    fun getActionMode(): b? = actionMode
    private fun setActionMode(mode: b?) {
        actionMode = mode
    }

    fun getActionModeTitle(): TextView? = actionModeTitle

    /**
     * Back calls finishAffinity instead of popping one screen.
     */
    private val onBackPressedCallback: () -> Unit = {
        F().finishAffinity()
    }

    override fun getOnBackPressed(): () -> Unit = onBackPressedCallback

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupNavigation(view)
    }

    fun setupNavigation(hostView: View) {
        // A hidden nav also turns scrolling off, so the toolbar can't scroll out of view with no
        // nav to bring it back.
        if (getNavHidden()) {
            setToolbarCollapsed(false)
            setScrollable(false)
        }
        getBottomNavView()?.setVisible(!getNavHidden())
        F().findViewById<View>(R.id.floating_action_button)?.setVisible(!getFabHidden())

        // The safe cast gives null when the app bar is missing or has other params; the drag
        // callback is then skipped.
        val barLayoutParams = getAppBarLayout()?.layoutParams as? CoordinatorLayout.e
        getToolbar()?.let {
            // 21 = scroll | enterAlways | snap
            (it.layoutParams as AppBarLayout.b)
                .a(if (getScrollable()) 21 else 0)
        }
        val behavior = barLayoutParams?.b() as? AppBarLayout.Behavior
        behavior?.setDragCallback(NonDraggableCallback())
    }

    fun startActionMode(
        viewId: Int,
        navVisible: Boolean,
        onDestroy: () -> Unit
    ) {
        val callback = object : b.a {
            override fun a(mode: b?, item: MenuItem?) = true

            override fun a(mode: b?, menu: Menu?) = true

            override fun b(mode: b?, menu: Menu?) = true

            override fun a(mode: b?) {
                getToolbar()?.let {
                    // Shows again the toolbar children that startActionMode made INVISIBLE.
                    for (v in ac.b(it)) v.setVisible(true)
                    // Comparing with true treats a null result as false, so scroll flags are only
                    // restored when the nav is known visible.
                    if (getNavVisible() == true) {
                        it.layoutParams.let {
                            (it as AppBarLayout.b)
                                .a(21)
                        }
                    }
                }
                E()?.findViewById<FloatingActionButton>(R.id.floating_action_button)
                    ?.let {
                        (it.layoutParams as? CoordinatorLayout.e)
                            ?.c_4 = Gravity.TOP
                    }
                // Cleared before showNavControls and onDestroy run, so those never see a finished
                // mode as active.
                setActionMode(null)
                showNavControls()
                onDestroy()
            }
        }

        // Null when the host isn't a NavActivity; the custom view is then never attached, but the
        // toolbar and FAB changes below still apply.
        actionMode = (E() as? NavActivity)?.b(callback)
        val view = T().inflate(viewId, null)
        actionModeTitle = view.findViewById(R.id.action_mode_title)
        actionMode?.a(view)
        actionModeBar = E()?.window?.decorView
            ?.findViewById(R.id.action_mode_bar)
        actionModeBar?.apply {
            setBackgroundResource(
                if (navVisible)
                    R.drawable.action_bar_bg
                else
                    R.drawable.action_bar_no_divider_bg
            )
        }

        getBottomNavBehavior()?.a(getBottomNavView())

        getToolbar()?.apply {
            // INVISIBLE keeps the children's space so the toolbar height doesn't change. Flags 0
            // pin the toolbar while the mode is active.
            for (v in ac.b(this)) v.visibility = View.INVISIBLE
            (layoutParams as AppBarLayout.b).a(0)
        }

        getAppBarLayout()?.apply { a(true, false) }

        E()?.findViewById<FloatingActionButton>(R.id.floating_action_button)
            ?.apply {
                // Moved to BOTTOM here and back to TOP when the mode ends.
                layoutParams?.let { (it as? CoordinatorLayout.e)?.c_4 = Gravity.BOTTOM }
            }
    }

    class NonDraggableCallback : AppBarLayout.Behavior.a() {
        override fun a(appBarLayout: AppBarLayout) = false
    }

}
