/*
 * Account data whose entity getter builds a new AccountEntity on each access, leaving isEnabled
 * and isExist at their default of true.
 */
package com.evsatro.cloudikecontacts.core.data.model

import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity

data class AccountDto(
    var id: String,
    val type: String,
    val name: String,
    var contactCount: Int
) {
    val entity: AccountEntity
        get() = AccountEntity(
            id,
            type,
            name,
            contactCount
        )
}
