/*
 * Reports whether a package is installed by asking PackageManager for its info with no flags.
 * NameNotFoundException means false, and the returned info is discarded.
 */
package com.evsatro.cloudikephotos.util

import android.content.pm.PackageManager

fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
    return try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
