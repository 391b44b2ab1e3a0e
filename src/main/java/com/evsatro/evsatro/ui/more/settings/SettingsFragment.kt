/*
 * Renders the settings screen for photo auto-upload and app security, and keeps each switch in
 * step with its PreferencesStore flag. Every row click flips a stored preference and then
 * re-applies it to the switch. Upload changes also push the new setup through PhotosHelper and log
 * an analytics event. Video and cellular upload depend on auto-upload: their rows are disabled,
 * and turning auto-upload off clears them. Security rows appear only once a passcode is stored,
 * and the biometric row also needs usable biometrics. Changing the PIN opens the pin screen in
 * CHANGE mode with navigation locked until a result comes back.
 */
package com.evsatro.evsatro.ui.more.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.more.MoreOpBaseFragment
import com.evsatro.evsatro.ui.more.security.PinMode
import com.evsatro.evsatro.ui.more.security.biometric.BiometricUtil
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.FileContracts.PinContract
import com.evsatro.evsatro.ui.utils.disableSecureWindow
import com.evsatro.evsatro.ui.utils.enableSecureWindow
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R

class SettingsFragment : MoreOpBaseFragment() {

    override val toolbarLayoutRes = R.layout.toolbar_title_back
    override val stubLayoutRes = R.layout.fragment_more_settings
    /**
     * Supplied to the base fragment and shown as an error toast naming the app when storage access
     * is refused.
     */
    override val permissionDeniedAction: () -> Unit = {
        Toasts.showError(
            requireActivity(), String.format(
                getString(R.string.l_common_permissionToStorage), getString(R.string.app_name)
            )
        )
    }

    val autoUploadState: Boolean?
        get() = autoUploadFlag

    /**
     * A null, empty or whitespace-only stored code counts as having no passcode.
     */
    private fun hasPasscode() = PreferencesStore.securityPinCode.isNullOrBlank().not()

    private var autoUploadFlag = false

    private fun isBiometricAvailable(): Boolean {
        return BiometricUtil.isAvailable(requireActivity())
    }

    /**
     * Registered as a field initializer, so it exists before the fragment starts, as the Activity
     * Result API requires.
     */
    private val pinLauncher =
        registerForActivityResult(PinContract()) {
            onLockStateChanged(it)
        }

    /**
     * Navigation is unlocked whatever the boolean result is. This undoes the lock taken in
     * onChangePinClick.
     */
    private fun onLockStateChanged(b: Boolean) {
        (activity as NavActivity).setNavigationLocked(false)
    }

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.a_common_settings)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            navigateBack(it)
        }
    }

    private fun navigateBack(view: View) {
        findNavController().navigateUp()
    }

    /**
     * Switches are filled from stored flags before any click. The video and cellular switches show
     * on only when auto-upload is on, and cellular is the inverse of the Wi-Fi-only flag. For
     * example, auto-upload on with isAutoUploadWifi true gives cellular off.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.autoUploadRow).setOnClickListener {
            onAutoUploadClick(it)
        }
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.videoUploadRow).setOnClickListener {
            onVideoUploadToggle(it)
        }
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.cellularUploadRow).setOnClickListener {
            onCellularUploadToggle(it)
        }
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.selectFoldersRow).setOnClickListener {
            onSelectFoldersClick(it)
        }
        val isAutoUpload = PreferencesStore.isAutoUpload
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.autoUploadSwitch).isChecked = isAutoUpload
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.videoUploadSwitch).isChecked =
            PreferencesStore.isAutoUploadVideo && isAutoUpload
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.cellularUploadSwitch).isChecked =
            !PreferencesStore.isAutoUploadWifi && isAutoUpload
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.videoUploadRow).isEnabled = isAutoUpload
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.cellularUploadRow).isEnabled = isAutoUpload

        // Every security row hinges on a stored passcode. The biometric row and divider also
        // require BiometricUtil.isAvailable.
        getView()?.findViewById<View>(ViewIds.Id.securityTitle).setVisible(hasPasscode())

        getView()?.findViewById<View>(ViewIds.Id.securityDivider).setVisible(hasPasscode())
        getView()?.findViewById<View>(ViewIds.Id.pinLockRow).setVisible(hasPasscode())
        getView()?.findViewById<View>(ViewIds.Id.pinLockDivider).setVisible(hasPasscode())
        getView()?.findViewById<View>(ViewIds.Id.biometricRow).setVisible(hasPasscode() && isBiometricAvailable())
        getView()?.findViewById<View>(ViewIds.Id.biometricDivider).setVisible(hasPasscode() && isBiometricAvailable())
        getView()?.findViewById<View>(ViewIds.Id.changePinRow).setVisible(hasPasscode())

        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.pinLockSwitch).isChecked =
            PreferencesStore.isSecurityUsePin
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.biometricSwitch).isChecked =
            PreferencesStore.isSecurityUseBiometric

        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.pinLockRow).setOnClickListener {
            onSecurityToggle(
                it
            )
        }
        // The biometric row is wired to onPinToggle, which flips the biometric preference.
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.biometricRow).setOnClickListener {
            onPinToggle(
                it
            )
        }
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.changePinRow)
            .setOnClickListener { onChangePinClick(it) }
    }

    private fun onAutoUploadClick(view: View) {
        setAutoUpload(!PreferencesStore.isAutoUpload)
    }

    /**
     * The new value is the inverse of the switch as currently shown. The analytics flag reads the
     * switch after setVideoUpload, so it reports the new state.
     */
    private fun onVideoUploadToggle(view: View) {
        setVideoUpload(!getView()!!.findViewById<SwitchCompat>(ViewIds.Id.videoUploadSwitch).isChecked)
        PhotosHelper.applyUploadConfig()
        ItemListAnalytics.logEvent(
            "settings_videoupload_switch",
            bundleOf(
                "Enabled" to MiscUtils.boolToFlag(getView()!!.findViewById<SwitchCompat>(
                    ViewIds.Id.videoUploadSwitch
                ).isChecked)
            )
        )
    }

    private fun onCellularUploadToggle(view: View) {
        setCellularUpload(!getView()!!.findViewById<SwitchCompat>(ViewIds.Id.cellularUploadSwitch).isChecked)
        PhotosHelper.applyUploadConfig()
        ItemListAnalytics.logEvent(
            "settings_cellularupload_switch",
            bundleOf(
                "Enabled" to MiscUtils.boolToFlag(getView()!!.findViewById<SwitchCompat>(
                    ViewIds.Id.cellularUploadSwitch
                ).isChecked)
            )
        )
    }

    private fun onSelectFoldersClick(view: View) {
        findNavController().navigate(R.id.fragment_more_bucket)
        ItemListAnalytics.logEvent("settings_selectfolders_view", null)
    }

    /**
     * Keeps the rule that biometrics need the PIN lock: turning the lock off also clears the
     * biometric flag and its switch, and removes the secure window flag, while turning it on sets
     * that flag.
     */
    private fun onSecurityToggle(view: View) {
        PreferencesStore.isSecurityUsePin = !PreferencesStore.isSecurityUsePin
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.pinLockSwitch).isChecked =
            PreferencesStore.isSecurityUsePin
        if (!PreferencesStore.isSecurityUsePin) {
            PreferencesStore.isSecurityUseBiometric = false
            getView()!!.findViewById<SwitchCompat>(ViewIds.Id.biometricSwitch).isChecked = false
            requireActivity().window.disableSecureWindow()
        } else requireActivity().window.enableSecureWindow()
        ItemListAnalytics.logEvent(
            "settings_security_switch",
            bundleOf("Enabled" to MiscUtils.boolToFlag(PreferencesStore.isSecurityUsePin))
        )
    }

    /**
     * The same rule from the other side: turning biometrics on forces the PIN lock on. Turning it
     * off leaves the PIN lock as it was.
     */
    private fun onPinToggle(view: View) {
        PreferencesStore.isSecurityUseBiometric = !PreferencesStore.isSecurityUseBiometric
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.biometricSwitch).isChecked =
            PreferencesStore.isSecurityUseBiometric
        if (PreferencesStore.isSecurityUseBiometric) {
            PreferencesStore.isSecurityUsePin = true
            getView()!!.findViewById<SwitchCompat>(ViewIds.Id.pinLockSwitch).isChecked = true
        }
    }

    /**
     * Navigation stays locked until pinLauncher's result runs onLockStateChanged.
     */
    private fun onChangePinClick(view: View) {
        (activity as NavActivity).setNavigationLocked(true)
        pinLauncher.launch(PinMode.CHANGE)
    }

    /**
     * Biometric availability is checked again on every resume, since enrolment can change while
     * the screen is away.
     */
    override fun onResume() {
        super.onResume()
        getView()?.findViewById<View>(ViewIds.Id.biometricRow)
            .setVisible(hasPasscode() && isBiometricAvailable())
        getView()?.findViewById<View>(ViewIds.Id.biometricDivider)
            .setVisible(hasPasscode() && isBiometricAvailable())
    }

    /**
     * Enabling restores the cellular switch from the stored Wi-Fi flag and starts the upload.
     * Disabling goes through setCellularUpload and setVideoUpload, which also write their
     * preferences. That means re-enabling later starts with cellular and video off:
     * isAutoUploadWifi becomes true and isAutoUploadVideo becomes false. Row state and the main
     * switch are updated last, then the config is applied.
     */
    private fun applyAutoUploadState(enabled: Boolean) {
        PreferencesStore.isAutoUpload = enabled
        if (enabled) {
            PhotosHelper.startAutoUpload()
            getView()!!.findViewById<SwitchCompat>(ViewIds.Id.cellularUploadSwitch).isChecked =
                !PreferencesStore.isAutoUploadWifi
            BackupNotificationScheduler.cancelAlarm(0)
        } else {
            setCellularUpload(false)
            setVideoUpload(false)
        }
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.videoUploadRow).isEnabled = enabled
        getView()!!.findViewById<LinearLayoutCompat>(ViewIds.Id.cellularUploadRow).isEnabled = enabled
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.autoUploadSwitch).isChecked = enabled
        PhotosHelper.applyUploadConfig()
    }

    /**
     * Enabling only takes effect from the callback passed to requestStoragePermission. The
     * analytics event logs the requested value at once, before that callback runs.
     */
    private fun setAutoUpload(enabled: Boolean) {
        if (enabled) {
            requestStoragePermission { applyAutoUploadState(true) }
        } else {
            applyAutoUploadState(false)
        }
        ItemListAnalytics.logEvent(
            "settings_autoupload_switch",
            bundleOf("Enabled" to MiscUtils.boolToFlag(enabled))
        )
    }

    /**
     * The switch means cellular is allowed, while the stored flag means Wi-Fi only, so it is saved
     * inverted.
     */
    private fun setCellularUpload(enabled: Boolean) {
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.cellularUploadSwitch).isChecked =
            enabled
        PreferencesStore.isAutoUploadWifi = !enabled
    }

    private fun setVideoUpload(enabled: Boolean) {
        getView()!!.findViewById<SwitchCompat>(ViewIds.Id.videoUploadSwitch).isChecked = enabled
        PreferencesStore.isAutoUploadVideo = enabled
    }
}
