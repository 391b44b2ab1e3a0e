/*
 * Exception whose message is the permission list's toString, "[]" by default.
 */
package com.evsatro.cloudikefiles.core.exception

class PermissionsNotGrantedException(private val permissions: List<String> = emptyList()) : Exception(permissions.toString())
