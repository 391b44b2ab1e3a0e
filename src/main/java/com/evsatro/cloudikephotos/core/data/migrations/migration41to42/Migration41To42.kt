/*
 * Moves the schema from 41 to 42 by rebuilding photo_master and photo_search_result without their
 * is_header column, copying only rows whose is_header is 0 so header rows are discarded. Each
 * table goes through the same sequence: create a _new table, copy the wanted rows, drop the old
 * table, rename the copy and recreate its indexes. Logging of start and elapsed milliseconds
 * matches the other migrations.
 */
package com.evsatro.cloudikephotos.core.data.migrations.migration41to42

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.logging.Logger

val migration = object : Migration(41, 42) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Beginning migration")
        val ts = System.currentTimeMillis()
        rebuildPhotoTables(db)
        val took = System.currentTimeMillis() - ts
        Logger.getDefaultLogger().info(MIGRATION_TAG, "Migration finished. Took $took")
    }

    /**
     * Copy data into new tables without header rows and delete old tables
     */
    private fun rebuildPhotoTables(db: SupportSQLiteDatabase) {
        // ------- photo_master -------
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `photo_master_new` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `backend_trash_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_deleted` INTEGER NOT NULL)"
        )
        // Copying photo_autoid explicitly keeps each surviving row's id; for example rows 1, 2 and
        // 3 where 2 is a header come out as rows 1 and 3, leaving a gap.
        db.execSQL(
            """INSERT INTO `photo_master_new`
            (`photo_autoid`, `attr_id_p`, `backend_id`, `user_id`, `created_at`, `updated_at`, `deleted_at`, `created_orig_at`, `description`, `preview_url`, `small_url`, `middle_url`, `client_created_at`, `client_modified_at`, `backend_is_exist`, `backend_trash_is_exist`, `upload_status`, `is_deleted`)            
            SELECT `photo_autoid`, `attr_id_p`, `backend_id`, `user_id`, `created_at`, `updated_at`, `deleted_at`, `created_orig_at`, `description`, `preview_url`, `small_url`, `middle_url`, `client_created_at`, `client_modified_at`, `backend_is_exist`, `backend_trash_is_exist`, `upload_status`, `is_deleted`
                FROM photo_master WHERE `is_header` = 0
        """
        )
        // Dropping the old table removes its indexes, so three are recreated after the rename;
        // header_date is not in the new table, so its index from the 35-to-36 step is gone.
        db.execSQL("DROP TABLE IF EXISTS `photo_master`")
        db.execSQL("ALTER TABLE `photo_master_new` RENAME TO `photo_master`")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_backend_id` ON `photo_master` (`backend_id`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_attr_id_p` ON `photo_master` (`attr_id_p`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)")

        // ------- photo_search_result -------
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `photo_search_result_new` (`backend_id` TEXT NOT NULL, `created_orig_at` INTEGER NOT NULL, `is_cover` INTEGER NOT NULL, PRIMARY KEY(`backend_id`))"
        )
        // Only backend_id, created_orig_at and is_cover are carried over; header_date and
        // is_header are left behind with the old table.
        db.execSQL(
            """INSERT INTO `photo_search_result_new`
            (`backend_id`, `created_orig_at`, `is_cover`)
            SELECT `backend_id`, `created_orig_at`, `is_cover`
                FROM photo_search_result WHERE `is_header` = 0
        """
        )
        // Dropping the table removes both of its indexes; only the created_orig_at one is
        // recreated because header_date no longer exists.
        db.execSQL("DROP TABLE IF EXISTS `photo_search_result`")
        db.execSQL("ALTER TABLE `photo_search_result_new` RENAME TO `photo_search_result`")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_search_result_created_orig_at` ON `photo_search_result` (`created_orig_at`)")
    }
}

private const val MIGRATION_TAG = "PhMgr_41_42"
