/*
 * Hosts the bottom-tab screens on a NavController and keeps the last and previous tab numbers in
 * PreferencesStore, so a fresh start reopens the last tab. A destination listener, registered only
 * while the activity is resumed, updates those numbers and logs a list-view event when the tab
 * changes. Share, get-content and notification intents lead to the Files or More tab. If that tab
 * is already the stored one, the activity navigates inside the tab's nested host. Otherwise it
 * switches tab and leaves the nested target in NavActivityVM as pendingTabId and pendingArgs, for
 * the nested host to apply later.
 */
package com.evsatro.evsatro.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import androidx.navigation.ui.setupWithNavController
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.notifications.PushManager
import com.evsatro.evsatro.ui.files.select.FileUploadArgs
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.checkForUpdate
import com.evsatro.evsatro.ui.utils.dismissDialog
import com.evsatro.evsatro.ui.utils.getTopFragment
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.ui.utils.openMainIfNotLoggedIn
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.logging.Logger
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vestel.cloud.R
import java.io.IOException

class NavActivity : BaseNavActivity() {
    companion object {
        /**
         * Tabs 2 to 5 map to their screens, and every other number, including 0 and 1, maps to
         * photos.
         */
        fun tabToDestination(tab: Int) = when(tab) {
            3 -> R.id.fragment_cleaning
            2 -> R.id.fragment_contacts
            4 -> R.id.fragment_files
            5 -> R.id.fragment_more
            else -> R.id.fragment_photos
        }

        /**
         * This is the reverse of tabToDestination, and any id not listed maps to 1. For example, a
         * files-tab destination gives 4, and tabToDestination(4) gives the files tab back.
         */
        fun destinationToTab(destination: Int) = when (destination) {
            R.id.fragment_cleaning -> 3
            R.id.fragment_contacts -> 2
            R.id.fragment_files -> 4
            R.id.fragment_more -> 5
            else -> 1
        }

        private const val TAG = "NavActivity"
        /**
         * The previous tab is overwritten on every call, even when the tab has not changed.
         * Example: last is 4 and contacts opens, so previous becomes 4, contacts_view is logged
         * and last becomes 2. Photos logs no event but still sets last to 1.
         */
        private fun onDestinationChanged(controller: NavController, destination: NavDestination, args: Bundle?) {
            val tabId = destinationToTab(destination.id)

            PreferencesStore.setPrevOpenedFragment(
                PreferencesStore.getLastOpenedFragment()
            )

            if (
                PreferencesStore.getLastOpenedFragment() != tabId
            ) {

                when (destination.id) {
                    R.id.fragment_cleaning -> ItemListAnalytics.logViewItemList("cleaning_view")
                    R.id.fragment_contacts -> ItemListAnalytics.logViewItemList("contacts_view")
                    R.id.fragment_more -> ItemListAnalytics.logViewItemList("more_view")
                    R.id.fragment_files -> ItemListAnalytics.logViewItemList("files_view")
                    else -> {}
                }

                PreferencesStore.setLastOpenedFragment(tabId)
            }
        }
    }

    private lateinit var navController: NavController
    private val viewModel: NavActivityVM by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        openMainIfNotLoggedIn()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        val navHost =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHost.navController
        val bottomView = findViewById<BottomNavigationView>(ViewIds.bottom_nav_view)
        bottomView.setupWithNavController(navController)
        // Reselection is matched by the item title against localized strings. Any title that does
        // not match becomes NavTab.More, and reselecting photos posts Refresh.
        bottomView.setOnNavigationItemReselectedListener { item ->
            val tab = when (item.title) {
                getString(R.string.a_nav_photos) -> NavTab.Refresh
                getString(R.string.a_nav_contacts) -> NavTab.Contacts
                getString(R.string.a_nav_cleaning) -> NavTab.Cleaning
                getString(R.string.l_nav_files) -> NavTab.Files
                else -> NavTab.More
            }
            viewModel.postReselectedTab(tab)
        }
        val startDestination = tabToDestination(PreferencesStore.getLastOpenedFragment())
        // On recreation the NavController restores its own back stack, so navigating to the stored
        // tab happens only on a fresh start.
        if (savedInstanceState == null) navController.navigate(startDestination)
        if (savedInstanceState == null) {
            PushManager.getInstance().onLocaleChanged(this)
        }

        // A failed cache cleanup is reported, and startup goes on.
        try {
            FileManager.deleteOldCacheFiles()
        } catch (e: IOException) {
            App.getInstance().onOperationFailed(e, "deleteOldCacheFiles", null, true)
        }
        ContactManager.plannedBackupProcessor.checkNeedBackup()
        val authToken = PreferencesStore.getAuthToken()
        // The websocket is started only when a non-blank token is stored.
        if (!authToken.isNullOrBlank()) {
            App.getInstance().websocketManager.initialize()
        }
        // The signed-in main screen asks whether this version is still supported.
        checkForUpdate()
    }

    override fun onStart() {
        super.onStart()
        val bottomView = findViewById<View>(ViewIds.bottom_view)
        bottomView.setVisible(shouldShowBottomViewOnStart())
    }

    override fun onStop() {
        super.onStop()
        findViewById<View>(ViewIds.bottom_view)
            .setVisible(shouldShowBottomViewOnStop())
    }

    /**
     * The safe call makes this do nothing if the layout has no bottom view.
     */
    override fun hideBottomView() {
        findViewById<View>(ViewIds.bottom_view)?.setVisible(false)
    }

    override fun onResume() {
        super.onResume()
        // Adding the listener makes NavController report the current destination at once, so each
        // resume runs onDestinationChanged again. Changes made while paused are not recorded.
        navController.addOnDestinationChangedListener(navListener)
    }

    override fun onPause() {
        navController.removeOnDestinationChangedListener(navListener)
        super.onPause()
    }

    private val navListener =
        androidx.navigation.NavController.OnDestinationChangedListener { controller, destination, args ->
            onDestinationChanged(controller, destination, args)
        }

    override fun parseIntent(intent: Intent?) {
        if (intent == null) return
        // The work waits until the lifecycle is at least CREATED. The action is handled first,
        // then at most one extra: the first true flag in this order wins.
        lifecycleScope.launchWhenCreated {
            when (intent.action) {
                Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                    val uris = FilesHelper.getSharedUris(intent)
                    handleSharedUris(uris)
                }
                Intent.ACTION_GET_CONTENT -> navigateToFiles()
                else -> super.parseIntent(intent)
            }
            // A tapped reminder or family push opens the screen it is about.
            when {
                intent.getBooleanExtra("extra_settings", false) -> navigateToMore(R.id.fragment_more_settings)
                intent.getBooleanExtra("extra_contacts", false) -> navigateToTab(R.id.fragment_contacts)
                intent.getBooleanExtra("extra_logbook", false) -> navigateToMore(R.id.fragment_more_notifications)
            }
        }
    }

    /**
     * The choice trusts the stored last tab to match the tab on screen. If More is current, destId
     * is opened in its nested host. Otherwise destId is left pending for More's host.
     */
    private fun navigateToMore(destId: Int) {
        if (PreferencesStore.getLastOpenedFragment() == destinationToTab(R.id.fragment_more)) {
            navigateNested(destId)
        } else {
            navigateToTab(R.id.fragment_more, destId)
        }
    }

    /**
     * While on More, this returns to More's home. From any other tab it opens More.
     */
    fun toggleMoreTab() {
        if (PreferencesStore.getLastOpenedFragment() == destinationToTab(R.id.fragment_more)) {
            navigateNested(R.id.action_to_more_home)
        } else navigateToTab(R.id.fragment_more)
    }

    private fun navigateToFiles() {
        // Until the Files tab has made its nested host (a start with Files the last tab), the
        // screen waits for FilesHomeFragment.onCreate.
        if (findViewById<View>(R.id.files_nav_host) == null) viewModel.pendingTabId = R.id.fragment_select_files
        // If Files is the stored tab, the select screen opens in place. Otherwise the tab switch
        // leaves it pending.
        if (PreferencesStore.getLastOpenedFragment() == destinationToTab(R.id.fragment_files)) {
            navigateNested(R.id.action_to_select_files)
        } else {
            navigateToTab(R.id.fragment_files, R.id.fragment_select_files)
        }
    }

    private fun handleSharedUris(uris: List<Uri>) {
        // An empty share is ignored. The same upload arguments go either straight to the nested
        // host or into the pending fields.
        if (uris.isEmpty()) return
        val params = FileUploadArgs(uris.toTypedArray())
        if (findViewById<View>(R.id.files_nav_host) == null) {
            viewModel.pendingTabId = R.id.fragment_upload_to
            viewModel.pendingArgs = params.toBundle()
        }
        if (PreferencesStore.getLastOpenedFragment() == destinationToTab(R.id.fragment_files)) {
            navigateNested(R.id.action_to_upload_files, params.toBundle())
        } else {
            navigateToTab(
                R.id.fragment_files, R.id.fragment_upload_to, params.toBundle()
            )
        }
    }

    /**
     * The pending values are written only after the tab switch succeeds. A failed switch is logged
     * and leaves the earlier pending values as they were. The default destId of 0 clears any
     * pending nested navigation, because applyPendingNavigation skips 0.
     */
    private fun navigateToTab(tabId: Int, destId: Int = 0, args: Bundle? = null) {
        try {
            navController.navigate(tabId)
            viewModel.pendingTabId = destId
            viewModel.pendingArgs = args
        } catch (t: Throwable) {
            Logger.getDefaultLogger().error(
                TAG,
                "Can't navigate to selected tab, probably wrong tabId is passed"
            )
        }
    }

    /**
     * The destination is opened with no animations in the nav controller of the top fragment's
     * view. If there is no top fragment, or its view is not a FragmentContainerView, nothing
     * happens. Any exception, such as an id unknown to that graph, is only logged.
     */
    private fun navigateNested(destId: Int, bundle: Bundle? = null) {
        try {
            val options = navOptions {
                anim {
                    enter = R.anim.no_anim
                    exit = R.anim.no_anim
                    popEnter = R.anim.no_anim
                    popExit = R.anim.no_anim
                }
            }
            supportFragmentManager.getTopFragment()?.view.let { navHostContainerView ->
                if (navHostContainerView is FragmentContainerView) {
                    val navHostFragment = navHostContainerView.findNavController()
                    navHostFragment.navigate(destId, bundle, options)
                }
            }
        } catch (t: Throwable) {
            Logger.getDefaultLogger().error(
                TAG,
                "Can't navigate to nested destination, probably wrong tab selected"
            )
        }
    }

    override fun onDestroy() {
        // The shared logging-out dialog is dismissed before the activity is torn down.
        dismissDialog(App.getInstance().loggingOutDialog)
        super.onDestroy()
    }
}
