/*
 * Holds a month section's start time, photo count and year header; the conversion drops the
 * header.
 */
package com.evsatro.cloudikephotos.core.data.composite

import com.evsatro.cloudikephotos.core.data.dto.MonthSectionInfo

data class MonthSectionDto(
    val createdOrigAt: Long,
    val photoCount: Int,
    val headerYear: String
) {
    fun toMonthSectionInfo() = MonthSectionInfo(createdOrigAt, photoCount)
}
