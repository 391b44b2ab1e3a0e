package com.evsatro.cloudikecleaner.core.cleaner.photos

import com.evsatro.cloudikecleaner.core.data.b.DeleteResult
import java.util.Comparator

/**
 * Orders results by status only. The stable sort keeps insertion order otherwise.
 */
class ItemKeyComparator : Comparator<DeleteResult> {
    override fun compare(o1: DeleteResult, o2: DeleteResult) = compareValues(o1.status, o2.status)

}
