/*
 * Builds a short log line for a contact from its name, phones and emails.
 */
package com.evsatro.cloudikecontacts.core.restore

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem

fun ContactItem.describeContact(): String = "fullName= $fullName, phones= $phones, emails= $emails"
