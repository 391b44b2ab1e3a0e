package com.evsatro.cloudikephotos.search

import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerFileAndAttr
import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerPhotoAndAttr

/**
 * Paging parameters in the order the implementation binds them (limit, then offset);
 * CleanerDataProvider, which does not extend this class, passes them by name.
 */
abstract class CleanerDataSource {
    abstract fun getFileAndAttrs(limit: Int, offset: Int): List<CleanerFileAndAttr>
    abstract fun getPhotoAndAttrs(limit: Int, offset: Int): List<CleanerPhotoAndAttr>
}
