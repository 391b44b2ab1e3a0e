/*
 * Moves the schema from 40 to 41 by creating three tables, photo_search_result,
 * album_search_result and photo_filter, plus two indexes on the first; no existing data is read or
 * changed. Logging matches the other migrations.
 */
package com.evsatro.cloudikephotos.core.data.migrations.migration40to41

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.logging.Logger

val migration = object : Migration(40, 41) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Beginning migration")
        val ts = System.currentTimeMillis()
        createSearchTables(db)
        val took = System.currentTimeMillis() - ts
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Migration finished. Took $took")
    }

    private fun createSearchTables(db: SupportSQLiteDatabase) {
        // backend_id is the primary key, so each backend id appears at most once; header_date is
        // the only nullable column in this table.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `photo_search_result` (`backend_id` TEXT NOT NULL, `created_orig_at` INTEGER NOT NULL, `is_cover` INTEGER NOT NULL, `is_header` INTEGER NOT NULL, `header_date` TEXT, PRIMARY KEY(`backend_id`))"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_search_result_created_orig_at` ON `photo_search_result` (`created_orig_at`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_search_result_header_date` ON `photo_search_result` (`header_date`)")

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `album_search_result` (`album_id` TEXT NOT NULL, PRIMARY KEY(`album_id`))"
        )

        // is_uploaded and media_type may be NULL, and filter_autoid is assigned by SQLite on
        // insert.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `photo_filter` (`filter_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `is_uploaded` INTEGER, `media_type` TEXT)"
        )
    }
}

private const val MIGRATION_TAG = "PhMgr_40_41"
