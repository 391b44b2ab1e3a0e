/*
 * Persists backup timestamps and the backup frequency as longs in a private SharedPreferences
 * file. Each property reads 0 when its key is absent and writes through apply, so the disk write
 * is asynchronous but later reads in the same process see the new value.
 */
package com.evsatro.cloudikecontacts.core.prefs

import android.content.Context
import android.content.SharedPreferences

class BackupPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var lastBackupLocalDate: Long
        get() = prefs.getLong(LAST_LOCAL_BACKUP_KEY, 0)
        set(date) {
            prefs.edit()
                .putLong(LAST_LOCAL_BACKUP_KEY, date)
                .apply()
        }

    var lastBackupRemoteDate: Long
        get() = prefs.getLong(LAST_REMOTE_BACKUP_KEY, 0)
        set(date) {
            prefs.edit()
                .putLong(LAST_REMOTE_BACKUP_KEY, date)
                .apply()
        }

    var backupFrequency: Long
        get() = prefs.getLong(BACKUP_FREQUENCY_KEY, 0)
        set(frequency) {
            prefs.edit()
                .putLong(BACKUP_FREQUENCY_KEY, frequency)
                .apply()
        }

    var lastBackupStartDate: Long
        get() = prefs.getLong(LAST_BACKUP_START_KEY, 0)
        set(date) {
            prefs.edit()
                .putLong(LAST_BACKUP_START_KEY, date)
                .apply()
        }

    /**
     * Removes every key in this file, so all four properties read 0 again.
     */
    fun clearAll() {
        prefs.edit()
            .clear()
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "com.evsatro.cloudikecontacts.core.Prefs"
        private const val LAST_LOCAL_BACKUP_KEY = "lastBackupLocalDate"
        private const val LAST_REMOTE_BACKUP_KEY = "lastBackupRemoteDate"
        private const val BACKUP_FREQUENCY_KEY = "backupFrequency"
        private const val LAST_BACKUP_START_KEY = "lastBackupStartDate"
    }
}
