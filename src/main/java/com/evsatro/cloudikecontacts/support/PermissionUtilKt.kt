/*
 * Returns true only if every listed permission is granted to the context; an empty list gives
 * true.
 */
package com.evsatro.cloudikecontacts.support

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun arePermissionsGranted(context: Context, permissionList: List<String>): Boolean =
  permissionList.none {
    ContextCompat.checkSelfPermission(
        context,
        it
    ) != PackageManager.PERMISSION_GRANTED
  }
