/*
 * Checks runtime permissions and, where allowed, turns a media URI into one that asks for the
 * original file content.
 */
package com.evsatro.cloudikephotos.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.evsatro.logging.Logger

/**
 * Stops at the first permission that is not granted, and an empty list gives true.
 */
fun hasAllPermissions(context: Context, permissionList: List<String>): Boolean {
    permissionList.forEach {
        if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) return false
    }
    return true
}

/**
 * On API 29 (Q) and up with ACCESS_MEDIA_LOCATION granted, wraps the URI with
 * MediaStore.setRequireOriginal so location metadata is not redacted. Below Q, without the
 * permission, or if that call throws, the receiver comes back unchanged.
 */
fun Uri.withOriginalMediaUri(context: Context): Uri {
    var uri = this
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        if (hasAllPermissions(context, listOf(Manifest.permission.ACCESS_MEDIA_LOCATION))) {
            try {
                uri = MediaStore.setRequireOriginal(uri)
            } catch (e: Exception) {
                Logger.getDefaultLogger()
                    .info("FsPermUtil", "Error getting uri of original content: $uri", e)
            }
        }
    }
    return uri
}
