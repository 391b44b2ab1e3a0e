package com.evsatro.cloudikephotos.search

import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerFileAndAttr
import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerPhotoAndAttr

/**
 * Same paging signatures as CleanerDataProvider, which does not extend this class.
 */
abstract class CleanerDataSource {
    abstract fun getFileAndAttrs(offset: Int, limit: Int): List<CleanerFileAndAttr>
    abstract fun getPhotoAndAttrs(offset: Int, limit: Int): List<CleanerPhotoAndAttr>
}
