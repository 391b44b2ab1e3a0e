/*
 * Contract for checking Android permissions; message supplies text for failures.
 */
package com.evsatro.cloudikecleaner.utils.android

interface PermissionChecker {
    suspend fun checkPermissions(permissions: List<String>, message: () -> Any)
}
