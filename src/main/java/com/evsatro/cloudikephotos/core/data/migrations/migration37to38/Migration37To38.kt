/*
 * Moves the schema from 37 to 38: photo_attr gains a file_local_id column filled from local_file,
 * and two lower-case media_type values are rewritten to upper-case names. Logging around the work
 * matches the other migrations.
 */
package com.evsatro.cloudikephotos.core.data.migrations.migration37to38

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.logging.Logger

val migration = object : Migration(37, 38) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Beginning migration")
        val ts = System.currentTimeMillis()
        addFileLocalIdAndNormalizeMediaType(db)
        val took = System.currentTimeMillis() - ts
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Migration finished. Took $took")
    }

    private fun addFileLocalIdAndNormalizeMediaType(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE photo_attr ADD COLUMN file_local_id INTEGER DEFAULT NULL")
        // The correlated subquery copies local_id from the local_file row whose file_autoid equals
        // this row's file_id. Rows with file_id 0 keep NULL, a file_id with no match also yields
        // NULL, and LIMIT 1 takes one row if several match.
        db.execSQL(
            """UPDATE photo_attr
            SET
                file_local_id = (SELECT local_id FROM local_file
                                 WHERE file_autoid = photo_attr.file_id
                                 LIMIT 1)
            WHERE file_id != 0
        """
        )
        // Only the exact values 'video' and 'image' are rewritten; any other media_type stays as
        // it is.
        db.execSQL(
            """UPDATE photo_attr
            SET media_type = 'VIDEO'
            WHERE media_type = 'video'
        """
        )
        db.execSQL(
            """UPDATE photo_attr
            SET media_type = 'PHOTO'
            WHERE media_type = 'image'
        """
        )
    }
}

private const val MIGRATION_TAG = "PhMgr_37_38"
