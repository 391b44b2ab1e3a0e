/*
 * Reads and writes account_tbl through Room; the Observable from observeAccounts emits the whole
 * acc_id-ordered list again after any write method changes the table.
 */
package com.evsatro.cloudikecontacts.core.data.account

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity
import io.reactivex.Observable

@Dao
abstract class AccountDao {
    @Transaction
    @Query("SELECT * FROM account_tbl ORDER BY acc_id")
    abstract fun observeAccounts(): Observable<List<AccountEntity>>

    /**
     * On a clash of acc_id the stored row stays unchanged and the new one is dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertAccounts(accounts: List<AccountEntity>)

    /**
     * Ids in accList with no matching row are skipped.
     */
    @Query("UPDATE account_tbl SET is_enabled = :value WHERE acc_id IN (:accList)")
    abstract fun updateEnabled(value: Boolean, accList: List<String>)

    @Query("DELETE FROM account_tbl")
    abstract fun clearAccounts()
}
