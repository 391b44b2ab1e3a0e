/*
 * Room entity for a photo recorded as deleted, keyed by local path and holding its backend id; the
 * 34→35 migration fills its rows from the old photo table.
 */
package com.evsatro.cloudikephotos.core.data.deleted

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index covers exactly the three columns findDeletedPhoto filters on.
 */
@Entity(
    tableName = "mgr_34_35_deleted_photo",
    indices = [
        Index(value = ["local_path", "file_name", "file_size"])
    ]
)
data class DeletedPhoto(
    @PrimaryKey
    @ColumnInfo(name = "local_path")
    var localPath: String,
    @ColumnInfo(name = "file_name")
    var fileName: String,
    @ColumnInfo(name = "file_size")
    var fileSize: Long,
    @ColumnInfo(name = "backend_id")
    var backendId: String
) {
    override fun toString() =
        "DeletedPhoto_Mgr_34_35(localPath=$localPath, fileName=$fileName, fileSize=$fileSize, backendId=$backendId)"
}
