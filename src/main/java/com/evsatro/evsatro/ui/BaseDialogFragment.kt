/*
 * A dialog base class with a full-screen style, an optional layout resource, an optional
 * back-press override, and a handler for multiple-permission results. onViewCreated forwards to
 * the onViewReady hook so subclasses get one place to bind views. A permission result calls
 * onGranted or onDenied. The shared PreferencesStore.isStoragePermDontAsk flag decides whether a
 * denial is answered silently or with a dialog that offers the app's system settings page. The
 * flag becomes true after the first denial that shows no rationale.
 */
package com.evsatro.evsatro.ui

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import kotlin.LazyThreadSafetyMode

abstract class BaseDialogFragment : DialogFragment() {
    protected open val layoutResId = 0
    protected open val onDenied: (() -> Unit)? = null
    open val onGranted: (() -> Unit)? = null
    protected open val onBackPressedCallback: (() -> Unit)? = null

    private val logTag by lazy(LazyThreadSafetyMode.NONE) {
        javaClass.simpleName
    }

    /**
     * Registration happens while the fragment is being constructed, because the Activity Result
     * API needs launchers registered before the fragment reaches STARTED.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        handlePermissionResult(this, perms)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a back callback the default dialog is used. Otherwise back presses only run the
        // callback, so the dialog does not close unless the callback closes it.
        onBackPressedCallback ?: return super.onCreateDialog(savedInstanceState)

        return object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                onBackPressedCallback?.invoke()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set here, before onCreateDialog reads theme.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // A value of 0 means the subclass supplies no layout.
        return if (layoutResId != 0) {
            inflater.inflate(layoutResId, null)
        } else {
            super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewReady(view, savedInstanceState)
    }

    protected open fun onViewReady(view: View, savedInstanceState: Bundle?) {
    }

    /**
     * Example: with {A=false, B=true} and the flag unset, onDenied runs. If A shows a rationale,
     * the method returns there. If not, the flag is set with no dialog. The next such denial shows
     * the settings dialog instead of calling onDenied.
     */
    private fun handlePermissionResult(
        fragment: BaseDialogFragment,
        perms: Map<String, Boolean>
    ) {
        if (perms.values.any { !it }) {
            if (!PreferencesStore.isStoragePermDontAsk) fragment.onDenied?.invoke()
            // A rationale for every denied permission means the user can still be asked again, so
            // the flag and the settings dialog are left alone.
            if (perms.filterValues { !it }.keys.all { fragment.shouldShowRequestPermissionRationale(it) }) return

            if (PreferencesStore.isStoragePermDontAsk) {
                DialogHelper.showYesNoDialog(
                    fragment.requireContext(),
                    fragment.getString(R.string.l_preloader_goToAppSettings),
                    null,
                    R.string.a_common_ok,
                    R.string.a_common_cancel,
                    object : DialogHelper.DialogCallback {
                        override fun onConfirm() {
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + fragment.requireContext().packageName)
                            )
                            fragment.startActivity(intent)
                        }

                        override fun onCancel() {
                            fragment.onDenied?.invoke()
                        }
                    },
                    cancelable = false
                )
            }
            PreferencesStore.isStoragePermDontAsk = true
        } else {
            // This branch also runs for an empty result map, because any() finds no denial.
            fragment.onGranted?.invoke()
        }
    }
}
