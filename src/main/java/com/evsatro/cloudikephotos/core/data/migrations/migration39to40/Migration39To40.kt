/*
 * Moves the schema from 39 to 40 by adding indexes on photo_master.created_orig_at and
 * upload.next_retry_at, logging start and elapsed milliseconds like the other steps.
 */
package com.evsatro.cloudikephotos.core.data.migrations.migration39to40

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.logging.Logger

val migration = object : Migration(39, 40) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Beginning migration")
        val ts = System.currentTimeMillis()
        createSearchIndexes(db)
        val took = System.currentTimeMillis() - ts
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Migration finished. Took $took")
    }

    // IF NOT EXISTS lets the step succeed when an index of the same name is already present.
    private fun createSearchIndexes(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_upload_next_retry_at` ON `upload` (`next_retry_at`)")
    }
}

private const val MIGRATION_TAG = "PhMgr_39_40"
