/*
 * Counts the non-deleted raw contacts on the device per account by querying the contacts provider
 * for account type and name. It emits one AccountDto per distinct type and name pair through the
 * Single emitter. The scan checks for disposal before and during cursor iteration and returns
 * without emitting once the subscriber has gone. A null type or name is counted under "unknown".
 */
package com.evsatro.cloudikecontacts.core.repository

import android.content.Context
import android.provider.ContactsContract.RawContacts
import com.evsatro.cloudikecontacts.config.Logger
import com.evsatro.cloudikecontacts.core.data.model.AccountDto
import io.reactivex.SingleEmitter
import javax.inject.Inject

class ContactAccountScanner @Inject constructor(
    private val context: Context,
    private val logger: Logger
) : ContactAccountSingle {

    override fun subscribe(emitter: SingleEmitter<List<AccountDto>>) {
        val resolver = context.contentResolver
        val contactsUri = RawContacts.CONTENT_URI
        val type = RawContacts.ACCOUNT_TYPE
        val name = RawContacts.ACCOUNT_NAME
        val columns = arrayOf(type, name)
        val selection = "${RawContacts.DELETED} = 0"
        val selectionArgs = null
        val accounts = mutableMapOf<String, AccountDto>()
        // use closes the cursor on every exit, including the early returns on disposal; a null
        // cursor or an empty result emits an empty list.
        resolver.query(contactsUri, columns, selection, selectionArgs, null).use { cursor ->
            if (emitter.isDisposed) {
                logger.info(TAG, "Contact scan canceled")
                return
            }
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    if (emitter.isDisposed) {
                        logger.info(TAG, "Contact scan canceled")
                        return
                    }
                    cursor.getColumnIndex(type)
                    val currentType = cursor.getString(cursor.getColumnIndex(type)) ?: "unknown"
                    val currentName = cursor.getString(cursor.getColumnIndex(name)) ?: "unknown"
                    // Accounts are grouped by type and name; each raw contact adds one to the count
                    val accountKey = "$currentType$currentName"
                    // For type T and name N the key is TN; the first row creates the entry with
                    // count 1, and every later row with that key increments it.
                    if (accounts[accountKey] == null) {
                        accounts[accountKey] = AccountDto(
                            id = accountKey,
                            type = currentType,
                            name = currentName,
                            contactCount = 1,
                        )
                    } else {
                        accounts[accountKey]?.let { it.contactCount++ }
                    }
                }
            }
        }
        // mutableMapOf keeps insertion order, so accounts are listed in the order the cursor first
        // met them.
        emitter.onSuccess(accounts.values.toList())
    }

    companion object {
        private const val TAG = "ContactAccountRepositoryImpl"
    }
}
