/*
 * Runs a first-launch setup screen where the user chooses photo auto-upload and contact backup,
 * grants the storage, contacts and (on Android 10 and later) media-location permissions, and then
 * stores the choices and moves to NavActivity. If both permissions are already held, onCreate
 * applies the settings at once. Otherwise the skip button requests permissions, and
 * onRequestPermissionsResult either finishes setup or flags permissions the system will no longer
 * prompt for. Those flags send later switch taps to a dialog or to the app-details settings page.
 * onResume resyncs the switches after the user comes back from that page. setupDone marks that the
 * first request round has happened, and it changes how taps and results are handled.
 */
package com.evsatro.evsatro.ui.preloader

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.AppConfig
import com.evsatro.evsatro.App
import com.evsatro.evsatro.AppRes.ViewIds
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler
import com.evsatro.evsatro.tool.LogUtils
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.ui.BaseActivity
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.view.FontButton
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.evsatro.cloudikephotos.core.PhotoManager
import com.vestel.cloud.R

class PreloaderActivity : BaseActivity(), View.OnClickListener {
    /**
     * On API 30 and later only read access is requested, and on older levels write access is
     * requested instead. onRequestPermissionsResult compares against this same value to map a
     * result back to the photos switch.
     */
    private val storagePermission =
        if (Build.VERSION.SDK_INT >= 30) Manifest.permission.READ_EXTERNAL_STORAGE else Manifest.permission.WRITE_EXTERNAL_STORAGE
    /**
     * The Wi-Fi default is stored as it is, but the video default takes effect only when photo
     * upload is on (see applySettings).
     */
    private val defaultPhotoSetting = AppConfig.defaultAutoUploadWifi
    private val defaultVideoSetting = AppConfig.defaultAutoUploadVideo

    /**
     * Becomes true after the first permission result or when onResume finds both permissions
     * granted. Once it is set, the button finishes setup directly, and switch taps request only
     * their own permission.
     */
    private var setupDone = false
    /**
     * Set when a denial came back and shouldShowRequestPermissionRationale returned false. After
     * that, turning the matching switch on shows the settings dialog instead of requesting again.
     * Neither flag is ever cleared.
     */
    private var storageDenied = false
    private var contactsDenied = false

    /**
     * Set by openAppSettings and cleared by the next onResume, which then resyncs the blocked
     * switches.
     */
    private var awaitingSettingsResult = false // Для перехода на настройки приложения

    /**
     * These read the live switch state on every access, so finishSetup passes whatever is shown at
     * that moment.
     */
    private val autoUploadPhotos get() = findViewById<SwitchCompat>(ViewIds.switchPhotos).isChecked
    private val backupContacts get() = findViewById<SwitchCompat>(ViewIds.switchContacts).isChecked
    private val hasStoragePermission: Boolean get() = checkCallingOrSelfPermission(storagePermission) == PackageManager.PERMISSION_GRANTED

    private val hasContactsPermission: Boolean
        get() = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /**
     * pendingConsent starts false and is not changed in this class, so the PIN lock stays off for
     * this screen.
     */
    override fun isPinLockEnabled(): Boolean = pendingConsent

    private var pendingConsent = false
    /**
     * Derived from the contacts switch itself, not from applySettings' backupContacts argument. It
     * is read twice there: once for the backup processor and once for analytics.
     */
    private val backupFrequency: BackupFrequency
        private get() {
            return if (findViewById<SwitchCompat>(ViewIds.switchContacts).isChecked) {
                BackupFrequency.DAILY
            } else {
                BackupFrequency.NONE
            }
        }

    /**
     * Caches are cleared and the photo timeline backend is reloaded before any permission check.
     * When both permissions are already granted, applySettings runs with both features on and
     * immediately replaces the task with NavActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preloader_app)
        listOf(ViewIds.buttonSkip, ViewIds.layoutEnablePhotos, ViewIds.layoutEnableContacts).forEach { findViewById<View>(it).setOnClickListener(this) }
        App.clearCaches()
        PhotosHelper.reloadBackend(PhotoManager.timeline, true)
        if (hasStoragePermission && hasContactsPermission) {
            applySettings(autoUploadPhotos = true, backupContacts = true)
        }
    }

    override fun onResume() {
        super.onResume()
        // A switch whose permission had been blocked is set to whether the user granted that
        // permission on the settings page.
        if (awaitingSettingsResult) {
            awaitingSettingsResult = false
            if (storageDenied) findViewById<SwitchCompat>(ViewIds.switchPhotos).setChecked(hasStoragePermission)
            if (contactsDenied) findViewById<SwitchCompat>(ViewIds.switchContacts).setChecked(hasContactsPermission)
        }
        if (hasStoragePermission && hasContactsPermission) { // Если меняем разрешения в настройках из preloader, разрешения получены и надо перейти с кнопки "Пропустить" на "Продолжить"
            // After this, the next button tap calls finishSetup without any further permission
            // request.
            setupDone = true
            findViewById<FontButton>(ViewIds.buttonSkip).text = getString(R.string.a_common_continue)
        }
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            // Before the first round, everything is requested together. requestMissingPermissions
            // returns true only if all of it is already granted, and then setup finishes at once.
            // Otherwise the answer arrives in onRequestPermissionsResult. Example: on API 29 with
            // only storage granted, contacts and media location are missing, so the dialog is
            // shown and setup waits.
            R.id.buttonSkip -> if (!setupDone) {
                val permissions: MutableList<String> = ArrayList()
                permissions.add(Manifest.permission.READ_CONTACTS)
                permissions.add(storagePermission)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) permissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION)
                if (requestMissingPermissions(this, 123, permissions.toTypedArray())) finishSetup()
            } else {
                finishSetup()
            }
            R.id.layoutEnablePhotos -> {
                // The tap flips the switch first. Before setupDone no permission is asked here,
                // because the button will request everything later.
                findViewById<SwitchCompat>(ViewIds.switchPhotos).setChecked(!findViewById<SwitchCompat>(ViewIds.switchPhotos).isChecked)
                if (setupDone && findViewById<SwitchCompat>(ViewIds.switchPhotos).isChecked && !hasStoragePermission) {
                    if (storageDenied) { // Если разрешение заблокировано
                        onPermissionSwitchChanged(findViewById<SwitchCompat>(ViewIds.switchPhotos))
                    } else {
                        // If the permission is not blocked, only storage is requested, and the
                        // result sets the switch in onRequestPermissionsResult.
                        val permissions = ArrayList<String>()
                        permissions.add(storagePermission)
                        requestMissingPermissions(this, 123, permissions.toTypedArray())
                    }
                }
                // Only turning the switch off is logged. Turning it on is not.
                if (findViewById<SwitchCompat>(ViewIds.switchPhotos).isChecked == false) ItemListAnalytics.logEvent("preloader_autoupload_disable", null)
            }
            // Same flow as the photos row, applied to the contacts switch and READ_CONTACTS.
            R.id.layoutEnableContacts -> {
                findViewById<SwitchCompat>(ViewIds.switchContacts).setChecked(!findViewById<SwitchCompat>(ViewIds.switchContacts).isChecked)
                if (setupDone && findViewById<SwitchCompat>(ViewIds.switchContacts).isChecked && !hasContactsPermission) {
                    if (contactsDenied) { // Если разрешение заблокировано
                        onPermissionSwitchChanged(findViewById<SwitchCompat>(ViewIds.switchContacts))
                    } else {
                        val permissions = ArrayList<String>()
                        permissions.add(Manifest.permission.READ_CONTACTS)
                        requestMissingPermissions(this, 123, permissions.toTypedArray())
                    }
                }
                if (findViewById<SwitchCompat>(ViewIds.switchContacts).isChecked == false) ItemListAnalytics.logEvent("preloader_contactsbackup_disable", null)
            }
        }
    }

    /**
     * Logs the pass event, then applies the current switch states.
     */
    private fun finishSetup() {
        ItemListAnalytics.logEvent("preloader_settings_pass", null)
        applySettings(autoUploadPhotos, backupContacts)
    }

    /**
     * Local photos are reloaded only when storage is readable. Then preferences, the backup
     * frequency, notification alarms and analytics properties are written, and the task is
     * replaced with NavActivity. Example: photos on and contacts off give isAutoUpload true, video
     * equal to the configured default, and frequency NONE.
     */
    private fun applySettings(autoUploadPhotos: Boolean, backupContacts: Boolean) {
        if (hasStoragePermission) {
            PhotosHelper.reloadLocal()
        }
        LogUtils.logDebug("PreloaderActivity", "applySettings> autouploadPhotos=$autoUploadPhotos")
        LogUtils.logDebug("PreloaderActivity", "applySettings> backupContacts=$backupContacts")
        PreferencesStore.isAutoUpload = autoUploadPhotos
        PreferencesStore.isAutoUploadWifi = defaultPhotoSetting
        // With photos off, video upload is false whatever AppConfig says.
        PreferencesStore.isAutoUploadVideo = autoUploadPhotos && defaultVideoSetting
        PreferencesStore.setPreloaderPassed(true)
        ContactManager.plannedBackupProcessor.backupFrequency = backupFrequency
        BackupNotificationScheduler.scheduleAlarms(autoUploadPhotos, backupContacts)
        // Analytics
        ItemListAnalytics.setUserProperty("s_aupl_family", MiscUtils.boolToFlag(false))
        ItemListAnalytics.setUserProperty("s_cntcs_frequency", backupFrequency.toString().lowercase())
        // Finish
        val startupIntent = Intent(this, NavActivity::class.java)
        // CLEAR_TASK with CLEAR_TOP starts NavActivity in a fresh task. finishAffinity closes this
        // activity and the others of its affinity. The zero transition suppresses the animation.
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(startupIntent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    /**
     * If any permission is missing, the whole array is requested, including ones already granted,
     * and the method returns false. It returns true without prompting when all are granted, and
     * also for an empty array.
     */
    private fun requestMissingPermissions(activity: Activity, code: Int, permissions: Array<String>): Boolean {
        var missingRequiredPermission = false
        for (permission in permissions) {
            if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missingRequiredPermission = true
        }
        if (missingRequiredPermission) {
            activity.requestPermissions(permissions, code)
            return false
        }
        return true
    }

    /**
     * Handles results from both the combined request and the single-switch requests. An empty
     * grantResults, as when the request is interrupted, contains no denial and is treated like
     * full success. A denial relabels the button, updates the switches, flags blocked permissions
     * and, before setup, may jump to settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            findViewById<FontButton>(ViewIds.buttonSkip).text = getString(R.string.a_preloader_continueAnyway)
            for ((i, permission) in permissions.withIndex()) {
                if (permission == storagePermission) {
                    // Before setupDone, a checked switch takes the grant result and an unchecked
                    // one stays off. After setupDone, the switch follows the result either way.
                    if (!setupDone && findViewById<SwitchCompat>(ViewIds.switchPhotos).isChecked) findViewById<SwitchCompat>(ViewIds.switchPhotos).setChecked(grantResults.get(i) == PackageManager.PERMISSION_GRANTED)
                    else if (setupDone) findViewById<SwitchCompat>(ViewIds.switchPhotos).setChecked(grantResults.get(i) == PackageManager.PERMISSION_GRANTED)
                } else if (permission == Manifest.permission.READ_CONTACTS) {
                    if (!setupDone && findViewById<SwitchCompat>(ViewIds.switchContacts).isChecked) findViewById<SwitchCompat>(ViewIds.switchContacts).setChecked(grantResults.get(i) == PackageManager.PERMISSION_GRANTED)
                    else if (setupDone) findViewById<SwitchCompat>(ViewIds.switchContacts).setChecked(grantResults.get(i) == PackageManager.PERMISSION_GRANTED)
                }
                if (!shouldShowRequestPermissionRationale(permission)) { // Возвращает false при блокировке разрешения или в некоторых других случаях, но мы знаем что не вернет true до запроса => возвращает false только при блокировке
                    if (permission == storagePermission) storageDenied = true
                    else if (permission == Manifest.permission.READ_CONTACTS) contactsDenied = true
                }
            }
            // Example: on the first round the user grants storage but blocks contacts.
            // contactsDenied is then true and contacts is still missing, so the settings page
            // opens directly without a dialog.
            if (!setupDone &&
                (
                        (storageDenied && !hasStoragePermission) ||
                                (contactsDenied && !hasContactsPermission)
                        )
            ) onPermissionSwitchChanged(openSettings = true)
        } else {
            if (!setupDone) finishSetup()
        }
        // This is assigned only after the branches above, so their !setupDone checks still see the
        // state from before this result.
        setupDone = true
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * With openSettings true, the settings page opens without asking. Otherwise a yes/no dialog
     * asks first.
     */
    private fun onPermissionSwitchChanged(compat: SwitchCompat? = null, openSettings: Boolean = false) {
        if (openSettings) openAppSettings(this)
        else DialogHelper.showYesNoDialog(
            this, getString(R.string.l_preloader_goToAppSettings), null,
            R.string.a_common_ok, R.string.a_common_cancel,
            SettingsDialogListener(compat, this), false
        )
    }

    /**
     * Cancel unchecks the switch the dialog was raised for, and does nothing when compat is null.
     * Confirm opens app settings.
     */
    private class SettingsDialogListener(private val compat: SwitchCompat?, private val activity: PreloaderActivity) : DialogHelper.DialogCallback {
        override fun onCancel() {
            compat?.setChecked(false)
        }

        override fun onConfirm() {
            openAppSettings(activity)
        }
    }

    companion object {
        /**
         * Uses the same request code as the permission requests. This class detects the return in
         * onResume through awaitingSettingsResult rather than through a result callback.
         */
        private fun openAppSettings(activity: PreloaderActivity) {
            activity.startActivityForResult(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.packageName)
                ), 123
            )
            activity.awaitingSettingsResult = true
        }
    }
}
