package com.evsatro.evsatro.ui.contacts.utils

import com.evsatro.evsatro.tool.getString2
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.vestel.cloud.R

/**
 * The fallback order is: non-empty full name, then first phone value, then first email value,
 * otherwise null.
 */
fun ContactItem.primaryValue(): String? {
    if (!this.fullName.isNullOrEmpty()) {
        return this.fullName
    }
    if (!this.phoneNumbers.isNullOrEmpty()) {
        return this.phoneNumbers!!.first().value
    }
    if (this.emailAddresses.isNullOrEmpty().not()) {
        return this.emailAddresses!!.first().value
    }
    return null
}

/**
 * The when has no else branch, so adding a frequency constant breaks compilation here until it is
 * handled.
 */
fun PlannedBackupProcessor.BackupFrequency.frequencyLabel() = when (this) {
    PlannedBackupProcessor.BackupFrequency.NONE -> getString2(R.string.a_common_none)
    PlannedBackupProcessor.BackupFrequency.DAILY -> getString2(R.string.a_common_daily)
    PlannedBackupProcessor.BackupFrequency.WEEKLY -> getString2(R.string.a_common_weekly)
    PlannedBackupProcessor.BackupFrequency.MONTHLY -> getString2(R.string.a_common_monthly)
}
