/*
 * Supplies the Room migration from schema 34 to 35. It rebuilds bucket under new column names,
 * then copies deleted photos out of the old photo table into mgr_34_35_deleted_photo, and only
 * after that drops the old tables and creates the new schema. That order is required because the
 * copy reads photo, which is dropped right after. Apart from bucket and deleted photos, no rows
 * are carried over: album, photo_to_album, family and family_member are recreated empty, and
 * photo's place is taken by empty photo_master and photo_attr tables.
 */
package com.evsatro.cloudikephotos.core.data.deleted

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.logging.Logger

object DeletedPhotoMigrations {
    private const val TAG = "PhMgr_34_35"

    /**
     * Logs the start and the elapsed milliseconds around the rebuild. If any statement throws, the
     * exception leaves migrate and the finish line is never logged.
     */
    private val MIGRATION_34_35 = object : Migration(34, 35) {
        override fun migrate(db: SupportSQLiteDatabase) {
            Logger.getDefaultLogger().info(TAG, "Beginning migration")
            val startTime = System.currentTimeMillis()
            recreateTables(db)
            val timeDiff = System.currentTimeMillis() - startTime
            Logger.getDefaultLogger().info(TAG, "Migration finished. Took $timeDiff")
        }

        // bucket is rebuilt by create, copy, drop and rename, so the new column names and NOT NULL
        // constraints take effect.
        private fun recreateTables(db: SupportSQLiteDatabase) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `bucket_new` (`bucket_id` TEXT NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`bucket_id`))
            """.trimIndent())
            // Copies every old bucket row, mapping id to bucket_id and enabled to is_enabled. A
            // null in any copied column fails the new NOT NULL constraints.
            db.execSQL(
                "INSERT INTO bucket_new\n" +
                        "            (bucket_id, path, name, is_enabled, is_exist)\n" +
                        "            SELECT id, path, name, enabled, is_exist FROM bucket\n" +
                        "        "
            )
            db.execSQL("""
                DROP TABLE IF EXISTS bucket
            """.trimIndent())
            // After the old table is dropped, the rename gives the copy the name bucket.
            db.execSQL("""
                ALTER TABLE bucket_new RENAME TO bucket
            """.trimIndent())

            // Saves the deleted photos of the old photo table before it is dropped
            DeletedPhotoMigrations.migrate(db)
            // address is dropped and not recreated. The other dropped tables come back empty below
            // with new layouts.
            db.execSQL("""DROP TABLE IF EXISTS `address`""".trimIndent())
            db.execSQL("""DROP TABLE IF EXISTS `album`""".trimIndent())
            db.execSQL("""DROP TABLE IF EXISTS `photo`""".trimIndent())
            db.execSQL("""DROP TABLE IF EXISTS `photo_to_album`""".trimIndent())
            db.execSQL("""DROP TABLE IF EXISTS `family`""".trimIndent())
            db.execSQL("""DROP TABLE IF EXISTS `family_member`""".trimIndent())
            // photo_master and photo_attr start empty; nothing is copied into them from the
            // dropped photo table.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `photo_master` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_header` INTEGER NOT NULL, `header_date` TEXT, `header_is_exist` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL)
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `photo_attr` (`attr_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `file_path` TEXT, `media_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `size` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `is_bucket_enabled_a` INTEGER NOT NULL)
            """.trimIndent())
            db.execSQL("""
                CREATE INDEX IF NOT EXISTS `index_photo_attr_checksum` ON `photo_attr` (`checksum`)
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `local_file` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL)
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `cover_id` TEXT, `album_created_at` INTEGER NOT NULL, `album_updated_at` INTEGER NOT NULL, `album_description` TEXT, `album_description_lower` TEXT, `album_type` TEXT NOT NULL, `photo_count` INTEGER NOT NULL, `first_photo_created_at` INTEGER NOT NULL, `last_photo_created_at` INTEGER NOT NULL, `shared_hash` TEXT, `shared_edit` INTEGER NOT NULL, `shared_link` TEXT, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`album_id`))
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `photo_to_album` (`photo_id_r` TEXT NOT NULL, `album_id_r` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`photo_id_r`, `album_id_r`))
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `upload` (`upload_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photo_id` INTEGER NOT NULL, `operation_id` TEXT, `proxy_upload_id` TEXT, `is_forced` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `progress` REAL NOT NULL)
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `family` (`family_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `family_owner_id` INTEGER NOT NULL, `family_is_opened` INTEGER NOT NULL, `shared_user_id` INTEGER NOT NULL, `family_created_at` INTEGER NOT NULL, `family_updated_at` INTEGER NOT NULL, `family_invite_hash` TEXT, `family_invite_expires_at` INTEGER, PRIMARY KEY(`family_id`))
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `family_member` (`member_id` TEXT NOT NULL, `member_name` TEXT NOT NULL, `member_user_id` INTEGER NOT NULL, `member_family_id` TEXT NOT NULL, `member_role` TEXT NOT NULL, PRIMARY KEY(`member_id`))
            """.trimIndent())
        }
    }

    /**
     * Only creates and fills the deleted-photo table. A caller needs the old photo table present,
     * with the columns the INSERT reads.
     */
    fun migrate(db: SupportSQLiteDatabase) {
        createDeletedPhotoTable(db)
    }

    /**
     * Returns the same Migration instance on every call.
     */
    fun getMigration() = MIGRATION_34_35

    private fun createDeletedPhotoTable(db: SupportSQLiteDatabase) {
        // local_path is the primary key, so two deleted old rows sharing a path make the following
        // INSERT fail with a constraint error.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `mgr_34_35_deleted_photo` (`local_path` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `backend_id` TEXT NOT NULL, PRIMARY KEY(`local_path`))
        """.trimIndent())
        // Selects rows whose common_is_deleted is non-zero, filtered further on local_path. Old
        // local_file_name and local_size map to file_name and file_size.
        db.execSQL(
            "INSERT INTO mgr_34_35_deleted_photo\n" +
                    "        (local_path, file_name, file_size, backend_id)\n" +
                    "        SELECT local_path, local_file_name, local_size, backend_id FROM photo\n" +
                    "        WHERE common_is_deleted != 0 AND local_path != \"\"\n" +
                    "    "
        )
        // Matches the index the DeletedPhoto entity declares, under Room's generated name, so
        // Room's post-migration schema check finds it.
        db.execSQL("""
            CREATE INDEX IF NOT EXISTS `index_mgr_34_35_deleted_photo_local_path_file_name_file_size` ON `mgr_34_35_deleted_photo` (`local_path`, `file_name`, `file_size`)
        """.trimIndent())
    }
}
