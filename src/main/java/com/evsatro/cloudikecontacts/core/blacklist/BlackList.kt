package com.evsatro.cloudikecontacts.core.blacklist

import com.evsatro.cloudikecontacts.core.data.dto.AccountItem
import io.reactivex.Completable
import io.reactivex.Observable

interface BlackList {
    /**
     * Reloads the account list; calls made while a reload is running share it.
     */
    fun reloadAccounts(): Completable

    val accounts: Observable<List<AccountItem>>

    fun setAccountsEnabled(enabled: Boolean, accountTypes: List<String>): Completable

    /**
     * Clears the stored accounts and disposes all subscriptions.
     */
    fun stopBackup(): Completable
}
