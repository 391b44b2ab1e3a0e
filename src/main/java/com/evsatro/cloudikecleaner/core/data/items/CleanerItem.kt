/*
 * Cleanable item that is located by a file path and tagged with a cleaner type.
 */
package com.evsatro.cloudikecleaner.core.data.items

import com.evsatro.cloudikecleaner.core.cleaner.CleanerType

data class CleanerItem(
    override val name: String,
    override val size: Long,
    val cleanerType: CleanerType,
    val path: String,
) : CleanableItem
