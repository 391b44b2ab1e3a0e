package com.evsatro.evsatro.ui.cleaner

import android.Manifest
import android.os.Build
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.tool.hasStorageAccess
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.utils.FileContracts.ManageAllFilesContract
import com.vestel.cloud.R

open class CleanerBaseFragment : BaseFragment() {

    /**
     * Reading this casts the base class's navFragment, which throws if the host is not a
     * CleanerRootFragment.
     */
    override val navFragment: BaseNavFragment
        get() = rootFragment

    protected open val rootFragment: CleanerRootFragment by lazy(LazyThreadSafetyMode.NONE) {
        super.navFragment as CleanerRootFragment
    }

    /**
     * The provider is scoped to rootFragment, so every cleaner screen under the same root gets the
     * same view model instance.
     */
    protected val rootVM: CleanerRootVM by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(rootFragment).get(CleanerRootVM::class.java)
    }

    // ========== Permission management ==========
    var todo: (() -> Unit)? = null

    /**
     * Both launchers are registered as property initializers, which means at construction, as
     * registerForActivityResult needs.
     */
    private val manageStorageLauncher = registerForActivityResult(
        ManageAllFilesContract()
    ) { granted -> onStoragePermissionResult(granted) }

    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onLegacyPermissionResult(granted) }

    private fun onStoragePermissionResult(granted: Boolean) {
        if (granted) {
            todo?.invoke()
        } else {
            showPermDeniedToast()
        }
        todo = null
    }

    private fun onLegacyPermissionResult(granted: Boolean) {
        if (granted) {
            todo?.invoke()
        } else {
            showPermDeniedToast()
        }
        todo = null
    }

    // ========== Toolbar ==========
    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.a_nav_cleaning)
    }

    protected fun runWithStoragePermission(todo: () -> Unit) {
        if (hasStorageAccess()) {
            todo()
        } else {
            // A new request replaces any action still waiting for a result.
            this.todo = todo
            // From API 30 on, the all-files-access contract is used. Older versions request the
            // WRITE_EXTERNAL_STORAGE runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manageStorageLauncher.launch(Unit)
            } else {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * The toast's action asks again with an empty action, so a grant obtained from it runs nothing
     * further.
     */
    private fun showPermDeniedToast() {
        Toasts.showError(
            requireActivity(),
            getString(R.string.l_notification_storagePermNotGranted),
            getString(R.string.l_notification_allowStoragePerm),
            { runWithStoragePermission { } },
            5000L,
        )
    }
}
