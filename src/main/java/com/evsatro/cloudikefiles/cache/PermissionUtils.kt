/*
 * Returns true only if every listed permission is granted. It stops at the first denied one, and
 * an empty list yields true.
 */
package com.evsatro.cloudikefiles.cache

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun hasPermissions(context: Context, permissionList: List<String>): Boolean {
    for (p in permissionList) {
        if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
            return false
    }
    return true
}
