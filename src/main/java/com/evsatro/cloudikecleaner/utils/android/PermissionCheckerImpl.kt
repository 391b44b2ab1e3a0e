/*
 * Checks a list of Android permissions against the running SDK level and throws
 * PermissionsNotGrantedException listing every permission that failed. Each permission has its own
 * rule. All-files access is read from the platform, ordinary permissions go through the context's
 * permission check, and write access depends on the SDK level and storage mode.
 */
package com.evsatro.cloudikecleaner.utils.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment.isExternalStorageLegacy
import android.os.Environment.isExternalStorageManager
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import javax.inject.Inject

internal class PermissionCheckerImpl @Inject constructor(
    private val context: Context,
) : PermissionChecker {
    override suspend fun checkPermissions(permissions: List<String>, message: () -> Any) {
        // Permissions that are unknown or not applicable on this SDK are reported as not granted.
        val notGranted = permissions.filterNot { permission ->
            when (permission) {
                // All-files access exists from API 30 (R); below that it is treated as not
                // granted.
                Manifest.permission.MANAGE_EXTERNAL_STORAGE -> {
                    if (SDK_INT >= Build.VERSION_CODES.R) {
                        isExternalStorageManager()
                    } else false
                }
                Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                -> isGranted(permission)
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    when {
                        // Write access is honoured only below API 29, or on API 29 when the app
                        // still runs with legacy storage. On any later level it reports not
                        // granted, even if the permission is held.
                        SDK_INT < 29 -> {
                            isGranted(permission)
                        }
                        SDK_INT == 29 && isExternalStorageLegacy() -> {
                            isGranted(permission)
                        }
                        else -> {
                            false
                        }
                    }
                }
                else -> false
            }
        }
        // message is evaluated only here, on failure, so building its text costs nothing when
        // every permission is granted.
        if (notGranted.isNotEmpty()) {
            throw PermissionsNotGrantedException(
                notGranted,
                message().toString()
            )
        }
    }

    private fun isGranted(permission: String) =
        context.checkCallingOrSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED
}
