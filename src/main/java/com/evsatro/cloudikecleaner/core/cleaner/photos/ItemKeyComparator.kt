/*
 * Orders delete results by their status alone, so results that share a status compare as equal.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos

import com.evsatro.cloudikecleaner.core.data.dto.DeleteResultDto
import java.util.Comparator

class ItemKeyComparator : Comparator<DeleteResultDto> {
    override fun compare(o1: DeleteResultDto, o2: DeleteResultDto) = compareValues(o1.status, o2.status)

}
