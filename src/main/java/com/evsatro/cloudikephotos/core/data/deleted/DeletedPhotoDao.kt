/*
 * Looks up, clears and checks emptiness of the deleted-photo table that the 34→35 migration fills.
 */
package com.evsatro.cloudikephotos.core.data.deleted

import androidx.room.Dao
import androidx.room.Query

@Dao
abstract class DeletedPhotoDao {
    @Query(
        "SELECT * FROM mgr_34_35_deleted_photo\n" +
                "        WHERE local_path = :localPath AND file_name = :fileName AND file_size = :fileSize"
    )
    /**
     * Returns null unless all three values match; local_path is the primary key, so at most one
     * row matches.
     */
    abstract fun findDeletedPhoto(localPath: String, fileName: String, fileSize: Long): DeletedPhoto?

    @Query("DELETE FROM mgr_34_35_deleted_photo")
    abstract fun clear()

    /**
     * The SQL comparison yields 1 or 0, which Room returns as a Boolean.
     */
    @Query("SELECT count(*) = 0 FROM mgr_34_35_deleted_photo")
    abstract fun isEmpty(): Boolean
}
