/*
 * Moves the database schema from version 35 to 36 by adding secondary indexes on photo_master and
 * local_file, leaving table contents untouched. The migrate step logs its start, creates the
 * indexes, then logs the elapsed wall-clock milliseconds under a tag private to this file.
 */
package com.evsatro.cloudikephotos.core.data.migrations.migration35to36

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.logging.Logger

val migration = object : Migration(35, 36) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Beginning migration")
        val ts = System.currentTimeMillis()
        createIndexes(db)
        val took = System.currentTimeMillis() - ts
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Migration finished. Took $took")
    }

    // Each statement uses IF NOT EXISTS, so a database that already has one of these index names
    // skips it instead of failing the migration.
    private fun createIndexes(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_backend_id` ON `photo_master` (`backend_id`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_attr_id_p` ON `photo_master` (`attr_id_p`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_header_date` ON `photo_master` (`header_date`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_attr_id_f` ON `local_file` (`attr_id_f`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_path` ON `local_file` (`path`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_is_bucket_enabled_f` ON `local_file` (`is_bucket_enabled_f`)")
    }
}

private const val MIGRATION_TAG = "PhMgr_35_36"
