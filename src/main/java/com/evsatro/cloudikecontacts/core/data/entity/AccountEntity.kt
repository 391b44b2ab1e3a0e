/*
 * A Room row of account_tbl keyed by acc_id. Every column has a default, so a row built without
 * arguments is enabled and marked as existing. accountDto builds a new AccountItem on each access
 * and leaves out isExist.
 */
package com.evsatro.cloudikecontacts.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evsatro.cloudikecontacts.core.data.dto.AccountItem

@Entity(tableName = "account_tbl")
data class AccountEntity(
    @PrimaryKey
    @ColumnInfo(name = "acc_id")
    val id: String = "",

    @ColumnInfo(name = "acc_type")
    val type: String = "",

    @ColumnInfo(name = "acc_name")
    val name: String = "",

    @ColumnInfo(name = "count")
    val contactCount: Int = 0,

    @ColumnInfo(name = "is_enabled")
    val isEnabled: Boolean = true,

    @ColumnInfo(name = "is_exist")
    val isExist: Boolean = true
) {
    val accountDto: AccountItem
        get() = AccountItem(
            id,
            type,
            name,
            contactCount,
            isEnabled
        )

}
