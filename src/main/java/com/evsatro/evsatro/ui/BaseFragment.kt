/*
 * Shared base for the app's fragments that ties toolbar setup, bottom-navigation visibility,
 * action mode, progress dialogs and runtime permission requests to the fragment lifecycle.
 * onAttach registers an optional back handler and resolves the action bar height once.
 * onCreateView pushes navigation visibility to the nearest BaseNavFragment ancestor and inflates
 * the stub layout. onViewCreated inflates the toolbar content and then calls onViewReady, and
 * onResume sizes the toolbar and reveals the nav controls. Subclasses customise behaviour by
 * overriding the open properties and hooks, and permission results flow through one launcher that
 * runs pendingAction or records "don't ask" flags in PreferencesStore.
 */
package com.evsatro.evsatro.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.hasStoragePermission
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.dismissDialog
import com.evsatro.evsatro.ui.utils.isActivityAlive
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.work.PreferencesStore
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vestel.cloud.R
import kotlinx.coroutines.launch

abstract class BaseFragment : Fragment() {

    protected open val isToolbarHidden: Boolean
        get() = false
    protected open val isToolbarEnabled: Boolean
        get() = true
    protected open val isDividerVisible: Boolean
        get() = true

    /**
     * A null value means no preference: onCreateView then leaves navigation alone, and
     * showNavControls acts only when this is exactly true. The default is null when there is no
     * BaseNavFragment ancestor.
     */
    protected open val navVisible: Boolean?
        get() = navFragment?.readProgressDialog()

    /**
     * When this is non-null at attach time, a back callback bound to this fragment's lifecycle is
     * registered, and the getter is read again on each back press.
     */
    open val onBackPressed: (() -> Any?)?
        get() = null

    @get:LayoutRes protected open val toolbarLayoutRes: Int
        get() = R.layout.toolbar_title

    @get:LayoutRes protected open val actionModeLayoutRes: Int
        get() = R.layout.action_mode

    @get:LayoutRes protected open val stubLayoutRes: Int
        get() = R.layout.fragment_stub

    /**
     * NONE mode takes no lock, so the first access must not race across threads.
     */
    protected val TAG by lazy(LazyThreadSafetyMode.NONE) {
        javaClass.simpleName
    }

    /**
     * Evaluates to false when there are no arguments or the key is absent; it is read once and
     * then cached.
     */
    protected val clearBackStack: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getBoolean("clear_back_stack", false) ?: false
    }

    /**
     * Runs only from the permission callback when every requested permission is granted; it stays
     * set after running.
     */
    var pendingAction: (() -> Unit)? = null

    protected open val permissionDeniedAction: (() -> Unit)?
        get() = null

    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires.
     */
    protected val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val storageRequested = permissions.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || permissions.containsKey(Manifest.permission.READ_EXTERNAL_STORAGE)
            val contactsRequested = permissions.containsKey(Manifest.permission.WRITE_CONTACTS)
                    || permissions.containsKey(Manifest.permission.READ_CONTACTS)
            // Any false value means at least one denial; for example,
            // {READ_EXTERNAL_STORAGE=false} takes this branch with storageRequested true.
            if (permissions.containsValue(false)) {
                // Since && binds tighter than ||, the denied action runs only when a requested
                // group's don't-ask flag was not yet set; once it is set, the settings dialog
                // below takes over.
                if (contactsRequested && !PreferencesStore.isContactsPermDontAsk()
                    || storageRequested && !PreferencesStore.isStoragePermDontAsk
                ) {
                    permissionDeniedAction?.invoke()
                }
                // At least one permission can no longer be asked for with the system dialog
                val neverAsk = permissions.filterValues { !it }.keys.any {
                    // Only denied keys are checked, and after a denial a false rationale result
                    // means the system dialog will no longer appear.
                    !shouldShowRequestPermissionRationale(it)
                }
                if (neverAsk) {
                    // The flag is tested before it is set below. On the first permanent denial the
                    // denied action runs and the flag is recorded with no dialog; on the next
                    // request the system auto-denies, the flag is true, and only this settings
                    // dialog appears.
                    if (contactsRequested && PreferencesStore.isContactsPermDontAsk()
                        || storageRequested && PreferencesStore.isStoragePermDontAsk
                    ) {
                        DialogHelper.showYesNoDialog(activity, getString(R.string.l_preloader_goToAppSettings),
                            null,
                            R.string.a_common_ok,
                            R.string.a_common_cancel, object : DialogHelper.DialogCallback {
                                override fun onConfirm() {
                                    // Opens this app's details page in system settings, addressed
                                    // by a package: URI built from the running package name.
                                    startActivity(
                                        Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:${requireContext().packageName}")
                                        )
                                    )
                                }

                                override fun onCancel() {
                                    // Cancelling ends the same way as a first-time denial.
                                    permissionDeniedAction?.invoke()
                                }
                            },
                            false)
                    }
                    // The flags are written after the dialog check, which is what defers the
                    // dialog to the following denial.
                    if (contactsRequested) {
                        PreferencesStore.setContactsPermDontAsk(true)
                    }
                    if (storageRequested) {
                        PreferencesStore.isStoragePermDontAsk = true
                    }
                }
            } else {
                // Everything was granted, so the deferred work runs, and a storage grant also
                // reloads local photos.
                pendingAction?.invoke()
                if (storageRequested) {
                    PhotosHelper.reloadLocal()
                }
            }
        }

    /**
     * The result is null if the nav view is missing, its params are not CoordinatorLayout params,
     * or its behavior is of another type; lazy caches the first result, including null.
     */
    val bottomNavBehavior: BottomNavigationBehavior<View>? by lazy(LazyThreadSafetyMode.NONE) {
        (bottomNavView?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
                as? BottomNavigationBehavior<View>
    }

    private var bottomNavHeight = 0
    val bottomNavView: BottomNavigationView? by lazy(LazyThreadSafetyMode.NONE) {
        activity?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
    }

    val appBarLayout: AppBarLayout? by lazy(LazyThreadSafetyMode.NONE) {
        activity?.findViewById<AppBarLayout>(R.id.app_bar_layout)
    }
    private var appBarHeight = 0
    private var navContentHeight = 0

    /**
     * Returns this when the fragment is itself a BaseNavFragment, otherwise the nearest ancestor
     * that is one, or null if the chain ends without one.
     */
    protected open val navFragment: BaseNavFragment?
        get() {
            if (this is BaseNavFragment) {
                return this
            }
            var f: Fragment? = parentFragment
            while (f != null && f !is BaseNavFragment) {
                f = f.parentFragment
            }
            return f as? BaseNavFragment
        }

    val toolbar: MaterialToolbar?
        get() = activity?.findViewById<MaterialToolbar>(R.id.toolbar)

    /**
     * The reference lives on the App instance, so it is shared by every BaseFragment rather than
     * held per fragment.
     */
    private var progressDialog
        get() = App.getInstance().loggingOutDialog
        set(value) {
            App.getInstance().loggingOutDialog = value
        }

    open val isProgressDialogShowing: Boolean
        get() = progressDialog?.isShowing == true

    /**
     * A value of 0 means not yet measured, so each call retries until the view reports a height.
     * After the first non-zero value, later size changes are not picked up. getAppBarHeight and
     * getNavContentHeight follow the same rule.
     */
    fun getBottomNavHeight(): Int {
        if (bottomNavHeight == 0) {
            bottomNavHeight = bottomNavView?.height ?: 0
        }
        return bottomNavHeight
    }

    fun getAppBarHeight(): Int {
        if (appBarHeight == 0) {
            appBarHeight = appBarLayout?.height ?: 0
        }
        return appBarHeight
    }

    fun getNavContentHeight(): Int {
        if (navContentHeight == 0) {
            navContentHeight = navFragment?.view?.height ?: 0
        }
        return navContentHeight
    }

    protected open fun onViewReady(view: View, savedInstanceState: Bundle?) {}
    protected open fun onToolbarAttached(toolbar: Toolbar) {}
    protected open fun onActionModeStarted() {}
    protected open fun onActionModeClosed() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (onBackPressed != null) {
            val onBackPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackPressed?.invoke()
                }
            }
            requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        }
        // The height is stored in the companion, so it is resolved once per process; if
        // resolveAttribute fails it stays 0 and the next attach retries. For example, 56dp at
        // density 2.0 gives 112 px.
        if (actionBarHeight == 0) {
            val typedValue = TypedValue()
            if (requireActivity().theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // navVisible is handed to navFragment's setSavedState on every resume, so returning to
        // this fragment reapplies its preference.
        navFragment?.setSavedState(navVisible)
        toolbar?.let {
            val lp = it.layoutParams
            // A hidden toolbar collapses to zero height, and reassigning layoutParams makes the
            // view lay out again with the new height.
            lp?.height = if (isToolbarHidden) 0 else actionBarHeight
            it.layoutParams = lp
        }
        showNavControls()
    }

    fun showNavControls(onlyDials: Boolean = false, delay: Long = 0) {
        // The conditions are checked at call time; a delayed post still applies visibility even if
        // action mode opens during the delay.
        if (navVisible == true && !isActionModeActive) {
            bottomNavBehavior?.let {
                if (!it.isLocked()) {
                    if (delay > 0) {
                        bottomNavView?.postDelayed({
                            setBottomNavVisibility(onlyDials, it)
                        }, delay)
                    } else {
                        setBottomNavVisibility(onlyDials, it)
                    }
                }
            }
        }
    }

    private fun setBottomNavVisibility(
        onlyDials: Boolean,
        behavior: BottomNavigationBehavior<View>
    ) {
        // onlyDials selects the animated path, with an animated app bar expand and a slide-up.
        // Otherwise the app bar expands without animation and the nav is shown immediately.
        appBarLayout?.setExpanded(true, onlyDials)
        if (onlyDials) {
            behavior.slideUp(bottomNavView, true)
        } else {
            behavior.showImmediately(bottomNavView)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Finishes any action mode still open from the previous screen before this view is built.
        setActionMode(false)
        navVisible?.let { navVisible ->
            navFragment?.setNavHidden(!navVisible)
            // requireParentFragment() and requireView() throw IllegalStateException if there is no
            // parent fragment or the parent has no view yet.
            navFragment?.setupNavigation(requireParentFragment().requireView())
        }
        // A stub resource of 0 falls back to Fragment's default view. Inflating with a null root
        // drops the stub root's layout params.
        return if (stubLayoutRes != 0) inflater.inflate(stubLayoutRes, null) else
            super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onToolbarAttached fires only if the activity has a toolbar view, while onViewReady runs
        // in every case, after toolbar setup.
        if (!isToolbarHidden && isToolbarEnabled) {
            setupToolbar(toolbarLayoutRes)?.let { toolbar ->
                onToolbarAttached(toolbar)
            }
        }
        onViewReady(view, savedInstanceState)
    }

    open fun setupToolbar(@LayoutRes layoutRes: Int): MaterialToolbar? {
        return toolbar?.apply {
            // The toolbar belongs to the activity, so content inflated by the previous fragment is
            // cleared before this layout is attached.
            removeAllViews()
            setBackgroundResource(if (isDividerVisible) {
                R.drawable.action_bar_bg
            } else {
                R.drawable.action_bar_no_divider_bg
            })
            layoutInflater.inflate(layoutRes, toolbar, true)
            invalidate()
        }
    }

    protected fun requestStoragePermission(todo: () -> Unit) {
        if (hasStoragePermission) {
            todo()
        } else {
            pendingAction = todo
            permissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        }
    }

    open fun onOperationFailed(e: Throwable? = null, tag: String? = null,
                               message: String? = null, force: Boolean = false) {
        App.getInstance().onOperationFailed(e, tag, message, force)
    }

    open fun showProgressDialog(
        @StringRes titleResId: Int,
        cancelable: Boolean = true
    ) {
        showProgressDialogMessage(getString(titleResId), cancelable)
    }

    open fun showProgressDialogMessage(str: String, cancelable: Boolean) {
        // Skips showing while a dialog is already tracked as showing or the activity is not alive.
        if (!isProgressDialogShowing && isActivityAlive(activity)) {
            DialogHelper.showProgressDialog(activity, str)
        }
    }

    open fun hideProgressDialog() {
        if (isProgressDialogShowing && isActivityAlive(activity)) {
            // Runs in the fragment's lifecycleScope, so it does not run after the fragment is
            // destroyed; the shared reference is cleared after dismissal.
            lifecycleScope.launch {
                progressDialog?.let { dismissDialog(it) }
                progressDialog = null
            }
        }
    }

    fun setActionMode(isEnabled: Boolean) {
        if (isEnabled) {
            // onActionModeClosed is passed as the close callback, and onActionModeStarted runs
            // even when navFragment is null.
            navFragment?.startActionMode(
                actionModeLayoutRes,
                isDividerVisible
            ) {
                onActionModeClosed()
            }
            onActionModeStarted()
        } else {
            navFragment?.getActionMode()?.finish()
        }
    }

    val isActionModeActive: Boolean
        get() = navFragment?.getActionMode() != null

    fun updateSelectionCount(count: Int) {
        // The plural form is chosen by count, and count is also the format argument; for example,
        // 3 picks the "other" form in English.
        navFragment?.getActionModeTitle()?.text = resources.getQuantityString(R.plurals.l_common_selected, count, count)
        navFragment?.getActionMode()?.invalidate()
    }

    protected fun showError(throwable: Throwable) {
        Toasts.showError(requireActivity(), getString(R.string.l_notification_smthGoingWrong),
            getString(R.string.l_common_tryAgainNote))
        // force = true is passed along to App.onOperationFailed after the generic toast.
        onOperationFailed(throwable, force = true)
    }

    companion object {
        /**
         * Shared by all fragments in the process, with 0 meaning not yet resolved from the theme.
         */
        private var actionBarHeight = 0
    }

}
