/*
 * Declares storage for contact accounts: observing stored entities, saving scanned DTOs, setting a
 * flag per account type, and clearing everything.
 */
package com.evsatro.cloudikecontacts.core.repository

import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity
import com.evsatro.cloudikecontacts.core.data.model.AccountDto
import io.reactivex.Observable

interface ContactAccountStore {
    fun observeAccounts(): Observable<List<AccountEntity>>

    fun saveAccounts(items: List<AccountDto>)

    fun removeAccounts(value: Boolean, accountTypes: List<String>)

    fun clearAccounts()
}
