/*
 * Marks a SingleOnSubscribe that emits a list of AccountDto, so implementations can be passed to
 * Single.create.
 */
package com.evsatro.cloudikecontacts.core.repository

import com.evsatro.cloudikecontacts.core.data.model.AccountDto
import io.reactivex.SingleOnSubscribe

interface ContactAccountSingle : SingleOnSubscribe<List<AccountDto>>
