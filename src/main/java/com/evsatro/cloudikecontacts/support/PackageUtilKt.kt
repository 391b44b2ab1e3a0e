/*
 * Reports whether a package is installed by asking PackageManager for its info with no flags;
 * NameNotFoundException means false.
 */
package com.evsatro.cloudikecontacts.support

import android.content.pm.PackageManager

fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
  val result = try {
    packageManager.getPackageInfo(packageName, 0)
    true
  } catch (e: PackageManager.NameNotFoundException) {
    false
  }
  return result
}
