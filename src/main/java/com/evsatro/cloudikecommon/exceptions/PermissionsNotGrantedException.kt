package com.evsatro.cloudikecommon.exceptions

/**
 * Exception thrown if some Permission (or Permissions) was denied by a user.
 * @param permissionList prohibited set of permissions.
 */
class PermissionsNotGrantedException(
    private val permissionList: List<String> = emptyList(),
    message: String? = null
) : Exception(message?.let {
    "$message; + $permissionList"
} ?: permissionList.toString())
