/*
 * Hosts the cleaner flow in a nested navigation graph and keeps its visible destination in step
 * with CleanerRootVM's combined state. The state held at start picks the graph's start
 * destination. After that, each emitted state is mapped to a CleanerScreen, and when it differs
 * from the one shown, the fragment dismisses the view model's dialog and replaces the current
 * destination.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.utils.dismissDialog
import com.evsatro.logging.Logger
import com.vestel.cloud.R

class CleanerRootFragment : BaseNavFragment() {

    override val stubLayoutRes = R.layout.fragment_cleaner_root
    private val viewModel: CleanerRootVM by viewModels()

    private var screen = CleanerScreen.UNKNOWN
    private lateinit var navController: NavController

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Read before the coroutine so the start destination matches the state already held; the
        // first value collected later maps to this same screen, so changeScreen skips it.
        screen = viewModel.state.value.toScreen()
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            Logger.getDefaultLogger().info(tag, "START SCREEN = ${screen.name}")
            navController = (childFragmentManager.findFragmentById(R.id.cleaner_nav_host) as NavHostFragment).navController
            val navInflater = navController.navInflater
            val graph = navInflater.inflate(R.navigation.navigation_cleaner)
            // UNKNOWN has no destination id, so in that case the graph keeps its own start
            // destination.
            if (screen != CleanerScreen.UNKNOWN) graph.setStartDestination(screen.resId)
            navController.graph = graph
            viewModel.state.collect {
                Logger.getDefaultLogger().info(tag, "CLEANER COMMON STATE: $it")
                val newScreen = it.toScreen()
                if (newScreen != CleanerScreen.UNKNOWN) changeScreen(newScreen)
            }
        }
    }

    private fun changeScreen(newScreen: CleanerScreen) {
        if (screen != newScreen) {
            Logger.getDefaultLogger().info(tag, "SHOW SCREEN $newScreen")
            dismissDialog(viewModel.dialog)
            screen = newScreen
            // Popping first replaces the top destination rather than stacking the new screen on
            // it.
            navController.popBackStack()
            navController.navigate(newScreen.resId)
        }
    }

    /**
     * Besides mapping, this has side effects. Analyzed empties every media list in
     * CleanerHelper.cleanerItems. An empty Cleaned result starts a new analysis and returns
     * UNKNOWN, so no navigation happens until later states arrive.
     */
    private fun CleanerState.toScreen(): CleanerScreen = when (this) {
        is CleanerState.Inactive -> CleanerScreen.INACTIVE
        is CleanerState.Analyzing -> CleanerScreen.ANALYZING
        is CleanerState.Analyzed -> {
            CleanerHelper.cleanerItems.forEach { (_, medias) ->
                medias.clear()
            }
            // Size 0 means nothing was found: Analyzed(0) shows EMPTY, while Analyzed(4) shows
            // ANALYZED.
            if (size > 0) CleanerScreen.ANALYZED else CleanerScreen.EMPTY
        }
        is CleanerState.Cleaning -> CleanerScreen.CLEANING
        is CleanerState.Cleaned -> {
            if (size > 0) {
                CleanerScreen.CLEANED
            } else {
                CleanerHelper.analyze(false)
                CleanerScreen.UNKNOWN
            }

        }
    }

    enum class CleanerScreen(@IdRes val resId: Int) {
        UNKNOWN(0),
        INACTIVE(R.id.fragment_cleaner_inactive),
        ANALYZING(R.id.fragment_cleaner_analyzing),
        ANALYZED(R.id.fragment_cleaner_analyzed),
        CLEANING(R.id.fragment_cleaner_cleaning),
        CLEANED(R.id.fragment_cleaner_cleaned),
        EMPTY(R.id.fragment_cleaner_empty)
    }
}
