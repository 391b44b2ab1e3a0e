/*
 * Cleanable photo item identified by a local ID instead of a path; its cleaner type defaults to
 * PHOTO unless given.
 */
package com.evsatro.cloudikecleaner.core.data.items

import com.evsatro.cloudikecleaner.core.cleaner.CleanerType

data class TrashPhotoItem(
    override val name: String,
    override val size: Long,
    val cleanerType: CleanerType = CleanerType.PHOTO,
    val localId: Long,
) : CleanableItem
