/*
 * Every accessor goes through read and write. The Pref delegate uses the property's own name as
 * the key, while the explicit get/set pairs name their keys themselves. read returns the stored
 * value or the default, and write picks the typed put for the value or removes the key for null.
 * Edits are applied without waiting, and clearAll wipes every key, after which each accessor
 * reports its default.
 */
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
 * ConnectionManager context. Each value is stored under its own name (the user id under
 * "profile_user_id", where MiscUtils reads it); a null removes it. clearAll (on logout) empties
 * them. Members are properties, or get/set functions where the app calls them so.
 */
object PreferencesStore {

    /**
     * A getter, so each access looks the preferences up again for whatever context
     * ConnectionManager returns at that moment.
     */
    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(ConnectionManager.getContext())

    /**
     * The cast is unchecked, so a read must ask for the type the value was stored as; a missing
     * key, and so a removed one, gives the default.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> read(name: String, default: T): T = (prefs.all[name] as T?) ?: default

    /**
     * Only String, Boolean, Int, Long and Float have a put here; a value of any other type matches
     * no branch, and nothing is stored for it.
     */
    private fun write(name: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            // Removing the key rather than storing null is what lets a later read fall back to its
            // default.
            null -> editor.remove(name)
            is String -> editor.putString(name, value)
            is Boolean -> editor.putBoolean(name, value)
            is Int -> editor.putInt(name, value)
            is Long -> editor.putLong(name, value)
            is Float -> editor.putFloat(name, value)
        }
        // apply saves in the background and reports no failure; the in-memory preferences already
        // hold the new value for the next read.
        editor.apply()
    }

    /**
     * The delegate for the var members takes the property's name as the key, so renaming one of
     * them reads and writes a different key; for example, isAutoUpload is stored under
     * "isAutoUpload".
     */
    private class Pref<T>(private val default: T) : ReadWriteProperty<PreferencesStore, T> {
        override fun getValue(thisRef: PreferencesStore, property: KProperty<*>): T = thisRef.read(property.name, default)
        override fun setValue(thisRef: PreferencesStore, property: KProperty<*>, value: T) = thisRef.write(property.name, value)
    }

    // Session and profile (UserProfile.refresh writes these from accounts/get)
    fun getAuthToken(): String? = read("authToken", null)
    fun setAuthToken(value: String?) = write("authToken", value)
    /**
     * Stored with putLong, so the value read back is a Long.
     */
    fun getProfileUserId(): Long? = read("profile_user_id", null)
    fun setProfileUserId(value: Long?) = write("profile_user_id", value)
    fun getProfileFamilyUserId(): Long? = read("profileFamilyUserId", null)
    fun setProfileFamilyUserId(value: Long?) = write("profileFamilyUserId", value)
    fun getProfileFamilyOwnerId(): Long? = read("profileFamilyOwnerId", null)
    fun setProfileFamilyOwnerId(value: Long?) = write("profileFamilyOwnerId", value)
    /**
     * Nullable with a null default: setting null removes the key, and reads give null again.
     */
    var profileName: String? by Pref(null)
    var profileStorageSize: Long? by Pref(null)
    var profileStorageQuota: Long? by Pref(null)
    var profileBalans: Float? by Pref(null)
    var isProfileBillingAvailable: Boolean? by Pref(null)
    /**
     * A non-null Boolean, which reads false until something is stored.
     */
    var isSmsAlert: Boolean by Pref(false)
    fun getSubscriptionsUrl(): String? = read("subscriptionsUrl", null)
    fun setSubscriptionsUrl(value: String?) = write("subscriptionsUrl", value)
    var subscriptionParams: String? by Pref(null)
    fun setSubscriptionExpirationTime(value: Long?) = write("subscriptionExpirationTime", value)
    fun getExtraInfoUrl(): String? = read("extraInfoUrl", null)
    fun setExtraInfoUrl(value: String?) = write("extraInfoUrl", value)
    fun isExtraInfoAuthByCookie(): Boolean = read("extraInfoAuthByCookie", false)
    fun setExtraInfoAuthByCookie(value: Boolean) = write("extraInfoAuthByCookie", value)

    // Update check: the versions last received (UpdateManager)
    var actualVersion: String? by Pref(null)
    var blockVersion: String? by Pref(null)

    // Photo upload
    var isAutoUpload: Boolean by Pref(false)
    /**
     * While nothing is stored, the default comes from AppConfig.
     */
    var isAutoUploadWifi: Boolean by Pref(AppConfig.defaultAutoUploadWifi)
    var isAutoUploadVideo: Boolean by Pref(AppConfig.defaultAutoUploadVideo)
    var autoQuotaExceeded: Boolean by Pref(false)
    fun isTimelinePersonalReloaded(): Boolean = read("timelinePersonalReloaded", false)
    fun setTimelinePersonalReloaded(value: Boolean) = write("timelinePersonalReloaded", value)
    fun isTimelineFamilyReloaded(): Boolean = read("timelineFamilyReloaded", false)
    fun setTimelineFamilyReloaded(value: Boolean) = write("timelineFamilyReloaded", value)
    fun isAlbumsPersonalReloaded(): Boolean = read("albumsPersonalReloaded", false)
    fun setAlbumsPersonalReloaded(value: Boolean) = write("albumsPersonalReloaded", value)
    fun isAlbumsFamilyReloaded(): Boolean = read("albumsFamilyReloaded", false)
    fun setAlbumsFamilyReloaded(value: Boolean) = write("albumsFamilyReloaded", value)
    var timelinePortSpan: Int by Pref(3)
    var timelineLandSpan: Int by Pref(5)

    // Security
    var isSecurityUsePin: Boolean by Pref(false)
    var isSecurityUseBiometric: Boolean by Pref(false)
    var securityPinCode: String? by Pref(null)

    // Screens
    fun getLastOpenedFragment(): Int = read("lastOpenedFragment", 1)
    fun setLastOpenedFragment(value: Int) = write("lastOpenedFragment", value)
    fun getPrevOpenedFragment(): Int = read("prevOpenedFragment", 1)
    fun setPrevOpenedFragment(value: Int) = write("prevOpenedFragment", value)
    fun setPreloaderPassed(value: Boolean) = write("preloaderPassed", value)
    fun isPreloaderPassed(): Boolean = read("preloaderPassed", false)
    var isStoragePermDontAsk: Boolean by Pref(false)
    fun isContactsPermDontAsk(): Boolean = read("contactsPermDontAsk", false)
    fun setContactsPermDontAsk(value: Boolean) = write("contactsPermDontAsk", value)
    var filesSortingType: Int by Pref(0)
    var lastOpenedPdf: String? by Pref(null)
    var lastOpenedPdfPage: Int by Pref(0)

    /** The file last opened from the cloud, kept as JSON. */
    fun getOpenedFile(): OpenedFileInfo? =
        read<String?>("openedFile", null)?.let { Gson().fromJson(it, OpenedFileInfo::class.java) }
    /**
     * Stored as a JSON string, and a null removes it; getOpenedFile parses it back with Gson.
     */
    fun setOpenedFile(value: OpenedFileInfo?) = write("openedFile", value?.let { Gson().toJson(it) })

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
        // A read followed by a write through the delegate: 4 becomes 5, and with nothing stored, 0
        // becomes 1.
        launchCount += 1
    }

    fun clearAll() {
        // Removes every key, the settings as well as the user's state; each read then returns its
        // default, so isAutoUploadWifi, for example, falls back to
        // AppConfig.defaultAutoUploadWifi.
        prefs.edit().clear().apply()
    }
}
