/*
 * Backs the account store with the shared ContactDatabase, initializing it on construction and
 * then passing each call to its account DAO.
 */
package com.evsatro.cloudikecontacts.core.repository

import android.content.Context
import com.evsatro.cloudikecontacts.core.data.ContactDatabase
import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity
import com.evsatro.cloudikecontacts.core.data.model.AccountDto
import io.reactivex.Observable
import javax.inject.Inject

class ContactAccountStoreImpl @Inject constructor(context: Context) :
    ContactAccountStore {

    /**
     * Runs before any method, so the database is initialized by the time getDatabase is called.
     */
    init {
        ContactDatabase.initialize(context)
    }

    override fun observeAccounts(): Observable<List<AccountEntity>> =
        ContactDatabase.getDatabase().accountDao()
            .observeAccounts()

    /**
     * Each DTO is converted through its entity property before insertion.
     */
    override fun saveAccounts(items: List<AccountDto>) =
        ContactDatabase.getDatabase().accountDao()
            .insertAccounts(items.map(AccountDto::entity))

    /**
     * Passes value and accountTypes to the DAO's updateEnabled rather than to a delete call.
     */
    override fun removeAccounts(value: Boolean, accountTypes: List<String>) {
        ContactDatabase.getDatabase().accountDao()
            .updateEnabled(value, accountTypes)
    }

    override fun clearAccounts() {
        ContactDatabase.getDatabase().accountDao()
            .clearAccounts()
    }
}
