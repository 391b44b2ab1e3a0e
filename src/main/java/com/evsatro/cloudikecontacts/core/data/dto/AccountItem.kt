/*
 * Account values as AccountEntity exposes them, without its isExist flag.
 */
package com.evsatro.cloudikecontacts.core.data.dto

data class AccountItem(
    val id: String,
    val type: String,
    val name: String,
    val contactCount: Int,
    val isEnabled: Boolean
)
