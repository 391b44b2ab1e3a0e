/*
 * Shared base for contacts screens: it runs actions only once both the read and write contacts
 * permissions are held, and can put off work until connectivity reports connected.
 * withContactsPermission runs the action at once when both permissions are granted. Otherwise it
 * stores the action in pendingAction, keeps the optional denial message and launches the
 * permission request. showPermDeniedToast uses that message or a generic fallback, then clears it.
 * Navigation always resolves to the enclosing ContactsRootFragment.
 */
package com.evsatro.evsatro.ui.contacts

import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.utils.ConnectivityLiveData
import com.vestel.cloud.R
import kotlin.LazyThreadSafetyMode

abstract class ContactsBaseFragment : BaseFragment() {

    override val navVisible: Boolean
        get() = false
    override val navFragment: BaseNavFragment
        get() = rootFragment

    /**
     * The cast throws if the base navFragment is not a ContactsRootFragment; the unsynchronized
     * lazy must only be read from one thread.
     */
    protected val rootFragment: ContactsRootFragment by lazy(LazyThreadSafetyMode.NONE) {
        super.navFragment as ContactsRootFragment
    }

    private val connectivityLiveData: ConnectivityLiveData by lazy { ConnectivityLiveData() }

    /**
     * Hooked into the base class's denial handling so a refused request shows the toast below.
     */
    override val permissionDeniedAction: (() -> Unit)? = { showPermDeniedToast() }

    // Message shown when the permission request is denied; cleared after the toast
    private var deniedMessage: String? = null

    private fun showPermDeniedToast() {
        Toasts.showError(
            requireActivity(),
            getString(R.string.l_notification_contactsPermNotGranted),
            deniedMessage ?: getString(R.string.l_notification_allowContactsPerm),
            {
                // Retrying passes an empty action, so a grant from this button runs nothing beyond
                // the permission request itself.
                withContactsPermission(todo = {})
            },
            5000L
        )
        // Cleared so a later request made without a message falls back to the generic text.
        deniedMessage = null
    }

    protected fun whenNetworkAvailable(todo: () -> Unit) {
        Log.d(tag, "onNetworkAvailable {}")
        // The observer removes itself after the first connected value, so the action runs once per
        // call; disconnected values only log.
        connectivityLiveData.observe(viewLifecycleOwner) { connected ->
            Log.d(tag, if (!connected) "disconnected" else "connected")
            if (connected) {
                todo()
                connectivityLiveData.removeObservers(viewLifecycleOwner)
            }
        }
    }

    protected fun withContactsPermission(
        deniedMessage: String? = null,
        todo: () -> Unit
    ) {
        val permissions = arrayOf(
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
        )
        // Both permissions must be granted; if either is missing, both are requested again.
        val allPermissionsGranted = permissions.all {
            ContextCompat.checkSelfPermission(
                requireContext(),
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
        if (allPermissionsGranted) {
            todo()
        } else {
            pendingAction = todo
            // Read later by showPermDeniedToast; null there selects the default message.
            this.deniedMessage = deniedMessage
            permissionLauncher.launch(permissions)
        }
    }
}
