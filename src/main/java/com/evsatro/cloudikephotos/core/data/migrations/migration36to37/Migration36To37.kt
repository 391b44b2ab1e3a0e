/*
 * Moves the schema from 36 to 37 by adding two columns to photo_master and backfilling one of
 * them, with the same start and elapsed-time logging as the other steps.
 */
package com.evsatro.cloudikephotos.core.data.migrations.migration36to37

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.logging.Logger

val migration = object : Migration(36, 37) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Beginning migration")
        val ts = System.currentTimeMillis()
        addColumnsAndBackfill(db)
        val took = System.currentTimeMillis() - ts
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Migration finished. Took $took")
    }

    private fun addColumnsAndBackfill(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE photo_master ADD COLUMN backend_trash_is_exist INTEGER NOT NULL DEFAULT 0")
        // deleted_at is nullable with no default, so existing rows start as NULL; the UPDATE below
        // sets 0 only where backend_id is present.
        db.execSQL("ALTER TABLE photo_master ADD COLUMN deleted_at INTEGER")
        db.execSQL(
            """UPDATE photo_master
            SET deleted_at = 0
            WHERE backend_id IS NOT NULL
        """
        )
    }
}

private const val MIGRATION_TAG = "PhMgr_36_37"
