/*
 * Extension helpers that turn contact data and backup frequencies into display text.
 */
package com.evsatro.evsatro.ui.contacts.utils

import com.evsatro.evsatro.tool.getString
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.vestel.cloud.R

/**
 * Returns the first non-empty value among the full name, the first phone and the first email. A
 * contact with only an email yields that email, and an empty contact yields null.
 */
fun ContactItem.primaryValue(): String? {
    if (!this.fullName.isNullOrEmpty()) {
        return this.fullName
    }
    if (!this.phones.isNullOrEmpty()) {
        return this.phones!!.first().value
    }
    if (this.emails.isNullOrEmpty().not()) {
        return this.emails!!.first().value
    }
    return null
}

/**
 * The when is exhaustive, so adding a frequency forces a new label here.
 */
fun PlannedBackupProcessor.BackupFrequency.frequencyLabel() = when (this) {
    PlannedBackupProcessor.BackupFrequency.NONE -> getString(R.string.a_common_none)
    PlannedBackupProcessor.BackupFrequency.DAILY -> getString(R.string.a_common_daily)
    PlannedBackupProcessor.BackupFrequency.WEEKLY -> getString(R.string.a_common_weekly)
    PlannedBackupProcessor.BackupFrequency.MONTHLY -> getString(R.string.a_common_monthly)
}
