package com.evsatro.evsatro.work

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.AppConfig
import com.evsatro.evsatro.ui.files.utils.OpenedFileInfo
import com.google.gson.Gson
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings and the signed-in user's cached state, in the default preferences of the
 * ConnectionManager context. Each property is stored under its own name (the user id under
 * "profile_user_id", where MiscUtils reads it); a null removes it. clearAll (on logout) empties them.
 */
object PreferencesStore {

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(ConnectionManager.getContext())

    private class Pref<T>(private val default: T, private val key: String? = null) : ReadWriteProperty<PreferencesStore, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: PreferencesStore, property: KProperty<*>): T =
            (thisRef.prefs.all[key ?: property.name] as T?) ?: default

        override fun setValue(thisRef: PreferencesStore, property: KProperty<*>, value: T) {
            val editor = thisRef.prefs.edit()
            val name = key ?: property.name
            when (value) {
                null -> editor.remove(name)
                is String -> editor.putString(name, value)
                is Boolean -> editor.putBoolean(name, value)
                is Int -> editor.putInt(name, value)
                is Long -> editor.putLong(name, value)
                is Float -> editor.putFloat(name, value)
            }
            editor.apply()
        }
    }

    // Session and profile (UserProfile.refresh writes these from accounts/get)
    var authToken: String? by Pref(null)
    var profileUserId: Long? by Pref(null, "profile_user_id")
    var profileName: String? by Pref(null)
    var profileStorageSize: Long? by Pref(null)
    var profileStorageQuota: Long? by Pref(null)
    var profileBalans: Float? by Pref(null)
    var isProfileBillingAvailable: Boolean? by Pref(null)
    var profileFamilyUserId: Long? by Pref(null)
    var profileFamilyOwnerId: Long? by Pref(null)
    var isSmsAlert: Boolean by Pref(false)
    var subscriptionsUrl: String? by Pref(null)
    var subscriptionParams: String? by Pref(null)
    var subscriptionExpirationTime: Long? by Pref(null)
    var extraInfoUrl: String? by Pref(null)
    var isExtraInfoAuthByCookie: Boolean by Pref(false)

    // Update check: the versions last received (UpdateManager)
    var actualVersion: String? by Pref(null)
    var blockVersion: String? by Pref(null)

    // Photo upload
    var isAutoUpload: Boolean by Pref(false)
    var isAutoUploadWifi: Boolean by Pref(AppConfig.defaultAutoUploadWifi)
    var isAutoUploadVideo: Boolean by Pref(AppConfig.defaultAutoUploadVideo)
    var autoQuotaExceeded: Boolean by Pref(false)

    // Security
    var isSecurityUsePin: Boolean by Pref(false)
    var isSecurityUseBiometric: Boolean by Pref(false)
    var securityPinCode: String? by Pref(null)

    // Screens
    var lastOpenedFragment: Int by Pref(1)
    var prevOpenedFragment: Int by Pref(1)
    var isPreloaderPassed: Boolean by Pref(false)
    var isStoragePermDontAsk: Boolean by Pref(false)
    var isContactsPermDontAsk: Boolean by Pref(false)
    var filesSortingType: Int by Pref(0)
    var lastOpenedPdf: String? by Pref(null)
    var lastOpenedPdfPage: Int by Pref(0)
    var timelinePortSpan: Int by Pref(3)
    var timelineLandSpan: Int by Pref(5)
    var isTimelinePersonalReloaded: Boolean by Pref(false)
    var isTimelineFamilyReloaded: Boolean by Pref(false)
    var isAlbumsPersonalReloaded: Boolean by Pref(false)
    var isAlbumsFamilyReloaded: Boolean by Pref(false)

    /** The file last opened from the cloud, kept as JSON. */
    var openedFile: OpenedFileInfo?
        get() = prefs.getString("openedFile", null)?.let { Gson().fromJson(it, OpenedFileInfo::class.java) }
        set(value) = prefs.edit().putString("openedFile", value?.let { Gson().toJson(it) }).apply()

    // Contacts
    var lastBackup: Long by Pref(-1L)
    var deletedContactsSize: Int by Pref(0)

    // Websocket: when the socket last closed, sent as the first frame's timestamp
    var wsDisconnectedAt: Long by Pref(0L)

    // Launches
    var launchDate: Long by Pref(0L)
    var launchCount: Int by Pref(0)

    fun clearLaunchCount() {
        launchCount = 0
    }

    fun incrementLaunchCount() {
        launchCount += 1
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
