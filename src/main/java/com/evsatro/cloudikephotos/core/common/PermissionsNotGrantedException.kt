/*
 * Exception whose message is the permission list's string form, "[]" when the list is empty.
 */
package com.evsatro.cloudikephotos.core.common

class PermissionsNotGrantedException(
    private val permissionList: List<String> = listOf()
) : Exception(permissionList.toString()) {
}
