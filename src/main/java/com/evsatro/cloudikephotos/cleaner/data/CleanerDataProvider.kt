/*
 * Reads pages of joined rows for the cleaner from the photo database. Each method asks
 * PhotoManager for the database with false, gets its evsatroDao, and passes offset and limit by
 * name, so argument order here need not match the DAO's.
 */
package com.evsatro.cloudikephotos.cleaner.data

import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerFileAndAttr
import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerPhotoAndAttr
import com.evsatro.cloudikephotos.core.PhotoManager

class CleanerDataProvider {
    fun getFileAndAttrs(
        offset: Int,
        limit: Int,
    ): List<CleanerFileAndAttr> {
        return PhotoManager.getDatabase(false)
            .evsatroDao()
            .getFileAndAttrs(offset = offset, limit = limit)
    }

    fun getPhotoAndAttrs(
        offset: Int,
        limit: Int,
    ): List<CleanerPhotoAndAttr> {
        return PhotoManager.getDatabase(false)
            .evsatroDao()
            .getPhotoAndAttrs(offset = offset, limit = limit)
    }
}
