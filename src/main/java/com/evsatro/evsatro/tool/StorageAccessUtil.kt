package com.evsatro.evsatro.tool

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

/**
 * Checks if the app has sufficient storage access permission
 */
fun hasStorageAccess(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    // On API 30+ only All files access counts. Older versions require both read and write
    // permissions to be granted.
    hasAllFilesAccess()
} else hasLegacyStoragePermissions()

/**
 * Checks if the app has "All files access" permission
 */
@RequiresApi(Build.VERSION_CODES.R)
private fun hasAllFilesAccess(): Boolean = Environment.isExternalStorageManager()

/**
 * Checks if the app has legacy storage permissions (Android 10 and below)
 */
private fun hasLegacyStoragePermissions(): Boolean = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
).all {
    ContextCompat.checkSelfPermission(
        appContext,
        it
    ) == PackageManager.PERMISSION_GRANTED
}
