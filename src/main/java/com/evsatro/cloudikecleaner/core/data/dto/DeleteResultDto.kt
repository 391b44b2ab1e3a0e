/*
 * Pairs one cleanable item with the delete status recorded for it.
 */
package com.evsatro.cloudikecleaner.core.data.dto

import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import com.evsatro.cloudikecleaner.core.data.types.DeleteStatus

data class DeleteResultDto(
    val status: DeleteStatus,
    val item: CleanableItem,
)
