/*
 * Moves the schema from 38 to 39 by rebuilding local_file through a copy table and recreating its
 * indexes. Only the nine columns named in the copy survive; any other column of the old table is
 * lost with it. Logging around the work matches the other migrations.
 */
package com.evsatro.cloudikephotos.core.data.migrations.migration38to39

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.logging.Logger

val migration = object : Migration(38, 39) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Beginning migration")
        val ts = System.currentTimeMillis()
        rebuildLocalFile(db)
        val took = System.currentTimeMillis() - ts
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Migration finished. Took $took")
    }


    // The new table is created and filled before the old one is dropped, so the rows exist in the
    // copy before the drop. file_autoid is copied explicitly, keeping every row's id.
    private fun rebuildLocalFile(db: SupportSQLiteDatabase) {
        // Create new temp
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `local_file_new` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL)"
        )

        // Copy data
        db.execSQL(
            """INSERT INTO `local_file_new`
            (`file_autoid`, `attr_id_f`, `local_id`, `path`, `bucket_id_f`, `taken_at`, `added_at`, `modified_at`, `is_bucket_enabled_f`)
            SELECT `file_autoid`, `attr_id_f`, `local_id`, `path`, `bucket_id_f`, `taken_at`, `added_at`, `modified_at`, `is_bucket_enabled_f` FROM `local_file`
        """
        )
        // Dropping the table also drops its indexes, so the wanted ones are created again after
        // the rename; path is no longer indexed, while local_id gains an index.
        db.execSQL("DROP TABLE IF EXISTS `local_file`")
        db.execSQL("ALTER TABLE `local_file_new` RENAME TO `local_file`")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_attr_id_f` ON `local_file` (`attr_id_f`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_local_id` ON `local_file` (`local_id`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_is_bucket_enabled_f` ON `local_file` (`is_bucket_enabled_f`)")
    }
}

private const val MIGRATION_TAG = "PhMgr_38_39"
