/*
 * Wraps one of two private SharedPreferences files, personal or family chosen by the constructor
 * flag, as typed properties. Each setter writes through apply(), so later reads see the value at
 * once while disk writes happen asynchronously. Missing long and int keys read as 0.
 */
package com.evsatro.cloudikephotos.core.prefs

import android.content.Context
import android.content.SharedPreferences
import com.evsatro.cloudikephotos.remote.dto.UserDto
import com.google.gson.Gson

class Preferences(context: Context, family: Boolean) {
    private val gson: Gson = Gson()
    private val prefs: SharedPreferences =
        if (family) context.getSharedPreferences(PREFS_FAMILY, Context.MODE_PRIVATE)
        else context.getSharedPreferences(PREFS_PERSONAL, Context.MODE_PRIVATE)

    var photosLastUpdatedAt: Long
        get() = prefs.getLong("photosLastUpdatedAt", 0)
        set(value) = prefs.edit().putLong("photosLastUpdatedAt", value).apply()
    var operationsLastUpdatedAt: Long
        get() = prefs.getLong("operationsLastUpdatedAt", 0)
        set(value) = prefs.edit().putLong("operationsLastUpdatedAt", value).apply()
    var photoTrashLastUpdatedAt: Long
        get() = prefs.getLong("photoTrashLastUpdatedAt", 0)
        set(value) = prefs.edit().putLong("photoTrashLastUpdatedAt", value).apply()
    var photoTrashOperationsLastCreatedAt: Long
        get() = prefs.getLong("photoTrashOperationsLastCreatedAt", 0)
        set(value) = prefs.edit().putLong("photoTrashOperationsLastCreatedAt", value).apply()
    /**
     * The key includes the album id; for example, album "a1" is stored under
     * "albumPhotosLastUpdatedAt-a1".
     */
    fun setAlbumPhotosLastUpdatedAt(albumId: String, value: Long) =
        prefs.edit().putLong("albumPhotosLastUpdatedAt-$albumId", value).apply()
    /**
     * When the key is missing, Gson parses the empty default to null, so a fresh UserDto is
     * returned.
     */
    var userInfo: UserDto
        get() = gson.fromJson(prefs.getString("userInfo", ""), UserDto::class.java)
            ?: UserDto()
        set(value) = prefs.edit().putString("userInfo", gson.toJson(value)).apply()

    var backgroundScanVersion: Int
        get() = prefs.getInt("backgroundScanVersion", 0)
        set(value) = prefs.edit().putInt("backgroundScanVersion", value).apply()

    /**
     * The version is read before clearing and written back afterwards in a second edit. Because
     * apply() updates memory immediately, later reads see the restored version rather than 0.
     */
    fun clearKeepingScanVersion() {
        val version = backgroundScanVersion
        prefs.edit().clear().apply()
        backgroundScanVersion = version
    }

    companion object {
        private const val PREFS_PERSONAL = "com.evsatro.cloudikephotos.core.PersonalPrefs"
        private const val PREFS_FAMILY = "com.evsatro.cloudikephotos.core.FamilyPrefs"
    }
}
