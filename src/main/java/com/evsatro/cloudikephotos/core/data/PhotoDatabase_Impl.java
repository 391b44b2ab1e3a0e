package com.evsatro.cloudikephotos.core.data;

import androidx.room.RoomDatabase;
import androidx.room.k;
import androidx.room.t;

import com.evsatro.cloudikephotos.core.data.dao.AlbumDao;
import com.evsatro.cloudikephotos.core.data.dao.AlbumDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.BaseDao;
import com.evsatro.cloudikephotos.core.data.dao.BucketDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.FavoriteDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoCacheDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoDao2;
import com.evsatro.cloudikephotos.core.data.dao.PhotoDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoToAlbumDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoUploadDao;
import com.evsatro.cloudikephotos.core.data.dao.SearchResultDao;
import com.evsatro.cloudikephotos.core.data.dao.SearchResultDaoImpl;
import com.evsatro.cloudikephotos.core.data.deleted.DeletedPhotoDao;
import com.evsatro.cloudikephotos.core.data.deleted.DeletedPhotoDao2;
import com.evsatro.cloudikephotos.search.CleanerDataSource;
import com.evsatro.cloudikephotos.search.LocalPhotoDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for the photo tables. It builds the schema, checks an existing file against it,
 * and hands out one DAO instance per getter.
 */
public final class PhotoDatabase_Impl extends PhotoDatabase {
  /**
   * Every DAO field is volatile because its getter reads it outside the lock. Without volatile,
   * another thread could see the reference before the object it points to is fully built.
   */
  private volatile PhotoMasterDao photoMasterDao;

  private volatile PhotoUploadDao photoAttrDao;

  private volatile FavoriteDao localFileDao;

  private volatile AlbumDao uploadDao;

  private volatile PhotoCacheDao bucketDao;

  private volatile FamilyDao albumDao;

  private volatile PhotoDao familyDao;

  private volatile CleanerDataSource searchDao;

  private volatile DeletedPhotoDao deletedPhotoDao;

  @Override
  protected androidx.h.a.c b(androidx.room.d configuration) {
    // The callback below creates, drops and verifies the schema. The first of the two strings
    // passed after it is the same literal that b writes into room_master_table. Editing the schema
    // without updating both leaves them out of step.
    final t _openHelper = new t(configuration, new t.a(42) {
      // Creates all 13 tables and their indices, then records the identity row. Each statement is
      // idempotent, so a repeated call adds nothing.
      @Override
      public void b(androidx.h.a.b _db) {
        // Every CREATE uses IF NOT EXISTS, so running this on a file that already holds a table
        // leaves that table untouched even if its columns differ. Such a difference is caught only
        // by the check in f. AUTOINCREMENT means SQLite never reissues a photo_autoid after its
        // row is deleted.
        _db.c("CREATE TABLE IF NOT EXISTS `photo_master` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `backend_trash_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_deleted` INTEGER NOT NULL)");
        _db.c("CREATE INDEX IF NOT EXISTS `index_photo_master_backend_id` ON `photo_master` (`backend_id`)");
        _db.c("CREATE INDEX IF NOT EXISTS `index_photo_master_attr_id_p` ON `photo_master` (`attr_id_p`)");
        _db.c("CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)");
        _db.c("CREATE TABLE IF NOT EXISTS `photo_attr` (`attr_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `file_path` TEXT, `file_local_id` INTEGER, `media_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `size` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `is_bucket_enabled_a` INTEGER NOT NULL)");
        _db.c("CREATE INDEX IF NOT EXISTS `index_photo_attr_checksum` ON `photo_attr` (`checksum`)");
        _db.c("CREATE TABLE IF NOT EXISTS `local_file` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL)");
        _db.c("CREATE INDEX IF NOT EXISTS `index_local_file_attr_id_f` ON `local_file` (`attr_id_f`)");
        _db.c("CREATE INDEX IF NOT EXISTS `index_local_file_local_id` ON `local_file` (`local_id`)");
        _db.c("CREATE INDEX IF NOT EXISTS `index_local_file_is_bucket_enabled_f` ON `local_file` (`is_bucket_enabled_f`)");
        _db.c("CREATE TABLE IF NOT EXISTS `upload` (`upload_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photo_id` INTEGER NOT NULL, `operation_id` TEXT, `proxy_upload_id` TEXT, `is_forced` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `progress` REAL NOT NULL)");
        _db.c("CREATE INDEX IF NOT EXISTS `index_upload_next_retry_at` ON `upload` (`next_retry_at`)");
        // bucket, album, family and family_member key on TEXT values supplied by the caller, not
        // generated ids. Inserting a key that is already present violates the primary key.
        _db.c("CREATE TABLE IF NOT EXISTS `bucket` (`bucket_id` TEXT NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`bucket_id`))");
        _db.c("CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `cover_id` TEXT, `album_created_at` INTEGER NOT NULL, `album_updated_at` INTEGER NOT NULL, `album_description` TEXT, `album_description_lower` TEXT, `album_type` TEXT NOT NULL, `photo_count` INTEGER NOT NULL, `first_photo_created_at` INTEGER NOT NULL, `last_photo_created_at` INTEGER NOT NULL, `shared_hash` TEXT, `shared_edit` INTEGER NOT NULL, `shared_link` TEXT, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`album_id`))");
        // The composite key allows one row per photo and album pair. A photo can sit in many
        // albums and an album can hold many photos, but inserting the same pair twice violates the
        // key.
        _db.c("CREATE TABLE IF NOT EXISTS `photo_to_album` (`photo_id_r` TEXT NOT NULL, `album_id_r` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`photo_id_r`, `album_id_r`))");
        _db.c("CREATE TABLE IF NOT EXISTS `family` (`family_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `family_owner_id` INTEGER NOT NULL, `family_is_opened` INTEGER NOT NULL, `shared_user_id` INTEGER NOT NULL, `family_created_at` INTEGER NOT NULL, `family_updated_at` INTEGER NOT NULL, `family_invite_hash` TEXT, `family_invite_expires_at` INTEGER, PRIMARY KEY(`family_id`))");
        _db.c("CREATE TABLE IF NOT EXISTS `family_member` (`member_id` TEXT NOT NULL, `member_name` TEXT NOT NULL, `member_user_id` INTEGER NOT NULL, `member_family_id` TEXT NOT NULL, `member_role` TEXT NOT NULL, PRIMARY KEY(`member_id`))");
        _db.c("CREATE TABLE IF NOT EXISTS `photo_search_result` (`backend_id` TEXT NOT NULL, `created_orig_at` INTEGER NOT NULL, `is_cover` INTEGER NOT NULL, PRIMARY KEY(`backend_id`))");
        _db.c("CREATE INDEX IF NOT EXISTS `index_photo_search_result_created_orig_at` ON `photo_search_result` (`created_orig_at`)");
        _db.c("CREATE TABLE IF NOT EXISTS `album_search_result` (`album_id` TEXT NOT NULL, PRIMARY KEY(`album_id`))");
        _db.c("CREATE TABLE IF NOT EXISTS `photo_filter` (`filter_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `is_uploaded` INTEGER, `media_type` TEXT)");
        _db.c("CREATE TABLE IF NOT EXISTS `mgr_34_35_deleted_photo` (`local_path` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `backend_id` TEXT NOT NULL, PRIMARY KEY(`local_path`))");
        _db.c("CREATE INDEX IF NOT EXISTS `index_mgr_34_35_deleted_photo_local_path_file_name_file_size` ON `mgr_34_35_deleted_photo` (`local_path`, `file_name`, `file_size`)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row with id 42. On a rerun the existing row is
        // overwritten instead of failing on the primary key. The hash literal here is the same as
        // the first string passed after this callback, so change both together.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3dadee6fff38b6219f673ae31c95074c')");
      }

      // Removes every table that b creates. IF EXISTS keeps this from failing on a file where some
      // tables are already gone.
      @Override
      public void a(androidx.h.a.b _db) {
        // No table declares a foreign key, and every foreign-key set in f is empty, so the drop
        // order does not matter.
        _db.c("DROP TABLE IF EXISTS `photo_master`");
        _db.c("DROP TABLE IF EXISTS `photo_attr`");
        _db.c("DROP TABLE IF EXISTS `local_file`");
        _db.c("DROP TABLE IF EXISTS `upload`");
        _db.c("DROP TABLE IF EXISTS `bucket`");
        _db.c("DROP TABLE IF EXISTS `album`");
        _db.c("DROP TABLE IF EXISTS `photo_to_album`");
        _db.c("DROP TABLE IF EXISTS `family`");
        _db.c("DROP TABLE IF EXISTS `family_member`");
        _db.c("DROP TABLE IF EXISTS `photo_search_result`");
        _db.c("DROP TABLE IF EXISTS `album_search_result`");
        _db.c("DROP TABLE IF EXISTS `photo_filter`");
        _db.c("DROP TABLE IF EXISTS `mgr_34_35_deleted_photo`");
        // c_4 is null-checked, and when present its entries are called in list order after all
        // tables are dropped. The size is read once before the loop, so entries added during the
        // loop are not visited.
        if (PhotoDatabase_Impl.this.c_4 != null) {
          final int _size = PhotoDatabase_Impl.this.c_4.size();
          for (int i = 0; i < _size; i++) {
            ((RoomDatabase.b) PhotoDatabase_Impl.this.c_4.get(i)).c(_db);
          }
        }
      }

      @Override
      protected void d(androidx.h.a.b _db) {
        // Uses the same null check and fixed-size loop as a, but calls a(_db) on each entry.
        if (PhotoDatabase_Impl.this.c_4 != null) {
          final int _size = PhotoDatabase_Impl.this.c_4.size();
          for (int i = 0; i < _size; i++) {
            ((RoomDatabase.b) PhotoDatabase_Impl.this.c_4.get(i)).a(_db);
          }
        }
      }

      @Override
      public void c(androidx.h.a.b _db) {
        // a_4 is assigned before a(_db) runs and before any entry of c_4 is called, so all of them
        // find this connection already stored.
        PhotoDatabase_Impl.this.a_4 = _db;
        PhotoDatabase_Impl.this.a(_db);
        if (PhotoDatabase_Impl.this.c_4 != null) {
          final int _size = PhotoDatabase_Impl.this.c_4.size();
          for (int i = 0; i < _size; i++) {
            ((RoomDatabase.b) PhotoDatabase_Impl.this.c_4.get(i)).b(_db);
          }
        }
      }

      @Override
      public void g(androidx.h.a.b _db) {
        androidx.room.c.c.a(_db);
      }

      // Compares the expected schema of every table with the one found in the database.
      @Override
      protected t.b f(androidx.h.a.b _db) {
        // Initial capacities equal the column counts: 18 for the 18 columns of photo_master, 13
        // for photo_attr. A different number only changes resizing, not the content compared.
        final HashMap<String, androidx.room.c.g.a> _columnsPhotoMaster = new HashMap<String, androidx.room.c.g.a>(18);
        // Each entry mirrors a column of the CREATE TABLE for photo_master in b. The type string
        // matches, the boolean is true exactly for the NOT NULL columns, and the number after it
        // is 1 only for the primary-key column. Changing one side without the other makes the
        // comparison below fail.
        _columnsPhotoMaster.put("photo_autoid", new androidx.room.c.g.a("photo_autoid", "INTEGER", true, 1, null, 1));
        _columnsPhotoMaster.put("attr_id_p", new androidx.room.c.g.a("attr_id_p", "INTEGER", true, 0, null, 1));
        _columnsPhotoMaster.put("backend_id", new androidx.room.c.g.a("backend_id", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("user_id", new androidx.room.c.g.a("user_id", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("created_at", new androidx.room.c.g.a("created_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("updated_at", new androidx.room.c.g.a("updated_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("deleted_at", new androidx.room.c.g.a("deleted_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("created_orig_at", new androidx.room.c.g.a("created_orig_at", "INTEGER", true, 0, null, 1));
        _columnsPhotoMaster.put("description", new androidx.room.c.g.a("description", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("preview_url", new androidx.room.c.g.a("preview_url", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("small_url", new androidx.room.c.g.a("small_url", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("middle_url", new androidx.room.c.g.a("middle_url", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("client_created_at", new androidx.room.c.g.a("client_created_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("client_modified_at", new androidx.room.c.g.a("client_modified_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("backend_is_exist", new androidx.room.c.g.a("backend_is_exist", "INTEGER", true, 0, null, 1));
        _columnsPhotoMaster.put("backend_trash_is_exist", new androidx.room.c.g.a("backend_trash_is_exist", "INTEGER", true, 0, null, 1));
        _columnsPhotoMaster.put("upload_status", new androidx.room.c.g.a("upload_status", "TEXT", true, 0, null, 1));
        _columnsPhotoMaster.put("is_deleted", new androidx.room.c.g.a("is_deleted", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysPhotoMaster = new HashSet<androidx.room.c.g.b>(0);
        // Index names and column lists here must match the CREATE INDEX statements in b exactly,
        // or this table fails the comparison.
        final HashSet<androidx.room.c.g.d> _indicesPhotoMaster = new HashSet<androidx.room.c.g.d>(3);
        _indicesPhotoMaster.add(new androidx.room.c.g.d("index_photo_master_backend_id", false, Arrays.asList("backend_id")));
        _indicesPhotoMaster.add(new androidx.room.c.g.d("index_photo_master_attr_id_p", false, Arrays.asList("attr_id_p")));
        _indicesPhotoMaster.add(new androidx.room.c.g.d("index_photo_master_created_orig_at", false, Arrays.asList("created_orig_at")));
        final androidx.room.c.g _infoPhotoMaster = new androidx.room.c.g("photo_master", _columnsPhotoMaster, _foreignKeysPhotoMaster, _indicesPhotoMaster);
        final androidx.room.c.g _existingPhotoMaster = androidx.room.c.g.a(_db, "photo_master");
        // Tables are checked in the order b creates them. The first mismatch returns at once, so
        // the message names only that table and its entity class, and the tables after it are not
        // examined.
        if (!_infoPhotoMaster.equals(_existingPhotoMaster)) {
          return new t.b(false, "photo_master(com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity).\n"
                  + " Expected:\n" + _infoPhotoMaster + "\n"
                  + " Found:\n" + _existingPhotoMaster);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsPhotoAttr = new HashMap<String, androidx.room.c.g.a>(13);
        _columnsPhotoAttr.put("attr_autoid", new androidx.room.c.g.a("attr_autoid", "INTEGER", true, 1, null, 1));
        _columnsPhotoAttr.put("file_id", new androidx.room.c.g.a("file_id", "INTEGER", true, 0, null, 1));
        _columnsPhotoAttr.put("file_path", new androidx.room.c.g.a("file_path", "TEXT", false, 0, null, 1));
        _columnsPhotoAttr.put("file_local_id", new androidx.room.c.g.a("file_local_id", "INTEGER", false, 0, null, 1));
        _columnsPhotoAttr.put("media_type", new androidx.room.c.g.a("media_type", "TEXT", true, 0, null, 1));
        _columnsPhotoAttr.put("mime_type", new androidx.room.c.g.a("mime_type", "TEXT", true, 0, null, 1));
        _columnsPhotoAttr.put("width", new androidx.room.c.g.a("width", "INTEGER", true, 0, null, 1));
        _columnsPhotoAttr.put("height", new androidx.room.c.g.a("height", "INTEGER", true, 0, null, 1));
        _columnsPhotoAttr.put("longitude", new androidx.room.c.g.a("longitude", "REAL", true, 0, null, 1));
        _columnsPhotoAttr.put("latitude", new androidx.room.c.g.a("latitude", "REAL", true, 0, null, 1));
        _columnsPhotoAttr.put("size", new androidx.room.c.g.a("size", "INTEGER", true, 0, null, 1));
        _columnsPhotoAttr.put("checksum", new androidx.room.c.g.a("checksum", "TEXT", true, 0, null, 1));
        _columnsPhotoAttr.put("is_bucket_enabled_a", new androidx.room.c.g.a("is_bucket_enabled_a", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysPhotoAttr = new HashSet<androidx.room.c.g.b>(0);
        // photo_attr has one index, on checksum. Adding or renaming an index in b needs the same
        // change here.
        final HashSet<androidx.room.c.g.d> _indicesPhotoAttr = new HashSet<androidx.room.c.g.d>(1);
        _indicesPhotoAttr.add(new androidx.room.c.g.d("index_photo_attr_checksum", false, Arrays.asList("checksum")));
        final androidx.room.c.g _infoPhotoAttr = new androidx.room.c.g("photo_attr", _columnsPhotoAttr, _foreignKeysPhotoAttr, _indicesPhotoAttr);
        final androidx.room.c.g _existingPhotoAttr = androidx.room.c.g.a(_db, "photo_attr");
        if (!_infoPhotoAttr.equals(_existingPhotoAttr)) {
          return new t.b(false, "photo_attr(com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity).\n"
                  + " Expected:\n" + _infoPhotoAttr + "\n"
                  + " Found:\n" + _existingPhotoAttr);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsLocalFile = new HashMap<String, androidx.room.c.g.a>(9);
        _columnsLocalFile.put("file_autoid", new androidx.room.c.g.a("file_autoid", "INTEGER", true, 1, null, 1));
        _columnsLocalFile.put("attr_id_f", new androidx.room.c.g.a("attr_id_f", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("local_id", new androidx.room.c.g.a("local_id", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("path", new androidx.room.c.g.a("path", "TEXT", true, 0, null, 1));
        _columnsLocalFile.put("bucket_id_f", new androidx.room.c.g.a("bucket_id_f", "TEXT", true, 0, null, 1));
        _columnsLocalFile.put("taken_at", new androidx.room.c.g.a("taken_at", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("added_at", new androidx.room.c.g.a("added_at", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("modified_at", new androidx.room.c.g.a("modified_at", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("is_bucket_enabled_f", new androidx.room.c.g.a("is_bucket_enabled_f", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysLocalFile = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesLocalFile = new HashSet<androidx.room.c.g.d>(3);
        _indicesLocalFile.add(new androidx.room.c.g.d("index_local_file_attr_id_f", false, Arrays.asList("attr_id_f")));
        _indicesLocalFile.add(new androidx.room.c.g.d("index_local_file_local_id", false, Arrays.asList("local_id")));
        _indicesLocalFile.add(new androidx.room.c.g.d("index_local_file_is_bucket_enabled_f", false, Arrays.asList("is_bucket_enabled_f")));
        final androidx.room.c.g _infoLocalFile = new androidx.room.c.g("local_file", _columnsLocalFile, _foreignKeysLocalFile, _indicesLocalFile);
        final androidx.room.c.g _existingLocalFile = androidx.room.c.g.a(_db, "local_file");
        if (!_infoLocalFile.equals(_existingLocalFile)) {
          return new t.b(false, "local_file(com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity).\n"
                  + " Expected:\n" + _infoLocalFile + "\n"
                  + " Found:\n" + _existingLocalFile);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsUpload = new HashMap<String, androidx.room.c.g.a>(8);
        _columnsUpload.put("upload_autoid", new androidx.room.c.g.a("upload_autoid", "INTEGER", true, 1, null, 1));
        _columnsUpload.put("photo_id", new androidx.room.c.g.a("photo_id", "INTEGER", true, 0, null, 1));
        _columnsUpload.put("operation_id", new androidx.room.c.g.a("operation_id", "TEXT", false, 0, null, 1));
        _columnsUpload.put("proxy_upload_id", new androidx.room.c.g.a("proxy_upload_id", "TEXT", false, 0, null, 1));
        _columnsUpload.put("is_forced", new androidx.room.c.g.a("is_forced", "INTEGER", true, 0, null, 1));
        _columnsUpload.put("retry_count", new androidx.room.c.g.a("retry_count", "INTEGER", true, 0, null, 1));
        _columnsUpload.put("next_retry_at", new androidx.room.c.g.a("next_retry_at", "INTEGER", true, 0, null, 1));
        _columnsUpload.put("progress", new androidx.room.c.g.a("progress", "REAL", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysUpload = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesUpload = new HashSet<androidx.room.c.g.d>(1);
        _indicesUpload.add(new androidx.room.c.g.d("index_upload_next_retry_at", false, Arrays.asList("next_retry_at")));
        final androidx.room.c.g _infoUpload = new androidx.room.c.g("upload", _columnsUpload, _foreignKeysUpload, _indicesUpload);
        final androidx.room.c.g _existingUpload = androidx.room.c.g.a(_db, "upload");
        if (!_infoUpload.equals(_existingUpload)) {
          return new t.b(false, "upload(com.evsatro.cloudikephotos.core.data.entity.UploadEntity).\n"
                  + " Expected:\n" + _infoUpload + "\n"
                  + " Found:\n" + _existingUpload);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsBucket = new HashMap<String, androidx.room.c.g.a>(5);
        _columnsBucket.put("bucket_id", new androidx.room.c.g.a("bucket_id", "TEXT", true, 1, null, 1));
        _columnsBucket.put("path", new androidx.room.c.g.a("path", "TEXT", true, 0, null, 1));
        _columnsBucket.put("name", new androidx.room.c.g.a("name", "TEXT", true, 0, null, 1));
        _columnsBucket.put("is_enabled", new androidx.room.c.g.a("is_enabled", "INTEGER", true, 0, null, 1));
        _columnsBucket.put("is_exist", new androidx.room.c.g.a("is_exist", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysBucket = new HashSet<androidx.room.c.g.b>(0);
        // bucket, album, photo_to_album, family, family_member, album_search_result and
        // photo_filter have no indices, so their sets stay empty with capacity 0.
        final HashSet<androidx.room.c.g.d> _indicesBucket = new HashSet<androidx.room.c.g.d>(0);
        final androidx.room.c.g _infoBucket = new androidx.room.c.g("bucket", _columnsBucket, _foreignKeysBucket, _indicesBucket);
        final androidx.room.c.g _existingBucket = androidx.room.c.g.a(_db, "bucket");
        if (!_infoBucket.equals(_existingBucket)) {
          return new t.b(false, "bucket(com.evsatro.cloudikephotos.core.data.entity.BucketEntity).\n"
                  + " Expected:\n" + _infoBucket + "\n"
                  + " Found:\n" + _existingBucket);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsAlbum = new HashMap<String, androidx.room.c.g.a>(14);
        _columnsAlbum.put("album_id", new androidx.room.c.g.a("album_id", "TEXT", true, 1, null, 1));
        _columnsAlbum.put("cover_id", new androidx.room.c.g.a("cover_id", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("album_created_at", new androidx.room.c.g.a("album_created_at", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("album_updated_at", new androidx.room.c.g.a("album_updated_at", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("album_description", new androidx.room.c.g.a("album_description", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("album_description_lower", new androidx.room.c.g.a("album_description_lower", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("album_type", new androidx.room.c.g.a("album_type", "TEXT", true, 0, null, 1));
        _columnsAlbum.put("photo_count", new androidx.room.c.g.a("photo_count", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("first_photo_created_at", new androidx.room.c.g.a("first_photo_created_at", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("last_photo_created_at", new androidx.room.c.g.a("last_photo_created_at", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("shared_hash", new androidx.room.c.g.a("shared_hash", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("shared_edit", new androidx.room.c.g.a("shared_edit", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("shared_link", new androidx.room.c.g.a("shared_link", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("is_exist", new androidx.room.c.g.a("is_exist", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysAlbum = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesAlbum = new HashSet<androidx.room.c.g.d>(0);
        final androidx.room.c.g _infoAlbum = new androidx.room.c.g("album", _columnsAlbum, _foreignKeysAlbum, _indicesAlbum);
        final androidx.room.c.g _existingAlbum = androidx.room.c.g.a(_db, "album");
        if (!_infoAlbum.equals(_existingAlbum)) {
          return new t.b(false, "album(com.evsatro.cloudikephotos.core.data.entity.AlbumEntity).\n"
                  + " Expected:\n" + _infoAlbum + "\n"
                  + " Found:\n" + _existingAlbum);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsPhotoToAlbum = new HashMap<String, androidx.room.c.g.a>(3);
        // photo_to_album has a two-column primary key, and 1 and 2 follow its order in PRIMARY
        // KEY(photo_id_r, album_id_r). Swapping them here or in the CREATE statement breaks the
        // match.
        _columnsPhotoToAlbum.put("photo_id_r", new androidx.room.c.g.a("photo_id_r", "TEXT", true, 1, null, 1));
        _columnsPhotoToAlbum.put("album_id_r", new androidx.room.c.g.a("album_id_r", "TEXT", true, 2, null, 1));
        _columnsPhotoToAlbum.put("is_exist", new androidx.room.c.g.a("is_exist", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysPhotoToAlbum = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesPhotoToAlbum = new HashSet<androidx.room.c.g.d>(0);
        final androidx.room.c.g _infoPhotoToAlbum = new androidx.room.c.g("photo_to_album", _columnsPhotoToAlbum, _foreignKeysPhotoToAlbum, _indicesPhotoToAlbum);
        final androidx.room.c.g _existingPhotoToAlbum = androidx.room.c.g.a(_db, "photo_to_album");
        if (!_infoPhotoToAlbum.equals(_existingPhotoToAlbum)) {
          return new t.b(false, "photo_to_album(com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity).\n"
                  + " Expected:\n" + _infoPhotoToAlbum + "\n"
                  + " Found:\n" + _existingPhotoToAlbum);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsFamily = new HashMap<String, androidx.room.c.g.a>(9);
        _columnsFamily.put("family_id", new androidx.room.c.g.a("family_id", "TEXT", true, 1, null, 1));
        _columnsFamily.put("family_name", new androidx.room.c.g.a("family_name", "TEXT", true, 0, null, 1));
        _columnsFamily.put("family_owner_id", new androidx.room.c.g.a("family_owner_id", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("family_is_opened", new androidx.room.c.g.a("family_is_opened", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("shared_user_id", new androidx.room.c.g.a("shared_user_id", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("family_created_at", new androidx.room.c.g.a("family_created_at", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("family_updated_at", new androidx.room.c.g.a("family_updated_at", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("family_invite_hash", new androidx.room.c.g.a("family_invite_hash", "TEXT", false, 0, null, 1));
        _columnsFamily.put("family_invite_expires_at", new androidx.room.c.g.a("family_invite_expires_at", "INTEGER", false, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysFamily = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesFamily = new HashSet<androidx.room.c.g.d>(0);
        final androidx.room.c.g _infoFamily = new androidx.room.c.g("family", _columnsFamily, _foreignKeysFamily, _indicesFamily);
        final androidx.room.c.g _existingFamily = androidx.room.c.g.a(_db, "family");
        if (!_infoFamily.equals(_existingFamily)) {
          return new t.b(false, "family(com.evsatro.cloudikephotos.core.data.entity.FamilyEntity).\n"
                  + " Expected:\n" + _infoFamily + "\n"
                  + " Found:\n" + _existingFamily);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsFamilyMember = new HashMap<String, androidx.room.c.g.a>(5);
        _columnsFamilyMember.put("member_id", new androidx.room.c.g.a("member_id", "TEXT", true, 1, null, 1));
        _columnsFamilyMember.put("member_name", new androidx.room.c.g.a("member_name", "TEXT", true, 0, null, 1));
        _columnsFamilyMember.put("member_user_id", new androidx.room.c.g.a("member_user_id", "INTEGER", true, 0, null, 1));
        _columnsFamilyMember.put("member_family_id", new androidx.room.c.g.a("member_family_id", "TEXT", true, 0, null, 1));
        _columnsFamilyMember.put("member_role", new androidx.room.c.g.a("member_role", "TEXT", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysFamilyMember = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesFamilyMember = new HashSet<androidx.room.c.g.d>(0);
        final androidx.room.c.g _infoFamilyMember = new androidx.room.c.g("family_member", _columnsFamilyMember, _foreignKeysFamilyMember, _indicesFamilyMember);
        final androidx.room.c.g _existingFamilyMember = androidx.room.c.g.a(_db, "family_member");
        if (!_infoFamilyMember.equals(_existingFamilyMember)) {
          return new t.b(false, "family_member(com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity).\n"
                  + " Expected:\n" + _infoFamilyMember + "\n"
                  + " Found:\n" + _existingFamilyMember);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsPhotoSearchResult = new HashMap<String, androidx.room.c.g.a>(3);
        _columnsPhotoSearchResult.put("backend_id", new androidx.room.c.g.a("backend_id", "TEXT", true, 1, null, 1));
        _columnsPhotoSearchResult.put("created_orig_at", new androidx.room.c.g.a("created_orig_at", "INTEGER", true, 0, null, 1));
        _columnsPhotoSearchResult.put("is_cover", new androidx.room.c.g.a("is_cover", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysPhotoSearchResult = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesPhotoSearchResult = new HashSet<androidx.room.c.g.d>(1);
        _indicesPhotoSearchResult.add(new androidx.room.c.g.d("index_photo_search_result_created_orig_at", false, Arrays.asList("created_orig_at")));
        final androidx.room.c.g _infoPhotoSearchResult = new androidx.room.c.g("photo_search_result", _columnsPhotoSearchResult, _foreignKeysPhotoSearchResult, _indicesPhotoSearchResult);
        final androidx.room.c.g _existingPhotoSearchResult = androidx.room.c.g.a(_db, "photo_search_result");
        if (!_infoPhotoSearchResult.equals(_existingPhotoSearchResult)) {
          return new t.b(false, "photo_search_result(com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity).\n"
                  + " Expected:\n" + _infoPhotoSearchResult + "\n"
                  + " Found:\n" + _existingPhotoSearchResult);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsAlbumSearchResult = new HashMap<String, androidx.room.c.g.a>(1);
        _columnsAlbumSearchResult.put("album_id", new androidx.room.c.g.a("album_id", "TEXT", true, 1, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysAlbumSearchResult = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesAlbumSearchResult = new HashSet<androidx.room.c.g.d>(0);
        final androidx.room.c.g _infoAlbumSearchResult = new androidx.room.c.g("album_search_result", _columnsAlbumSearchResult, _foreignKeysAlbumSearchResult, _indicesAlbumSearchResult);
        final androidx.room.c.g _existingAlbumSearchResult = androidx.room.c.g.a(_db, "album_search_result");
        if (!_infoAlbumSearchResult.equals(_existingAlbumSearchResult)) {
          return new t.b(false, "album_search_result(com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity).\n"
                  + " Expected:\n" + _infoAlbumSearchResult + "\n"
                  + " Found:\n" + _existingAlbumSearchResult);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsPhotoFilter = new HashMap<String, androidx.room.c.g.a>(3);
        _columnsPhotoFilter.put("filter_autoid", new androidx.room.c.g.a("filter_autoid", "INTEGER", true, 1, null, 1));
        _columnsPhotoFilter.put("is_uploaded", new androidx.room.c.g.a("is_uploaded", "INTEGER", false, 0, null, 1));
        _columnsPhotoFilter.put("media_type", new androidx.room.c.g.a("media_type", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysPhotoFilter = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesPhotoFilter = new HashSet<androidx.room.c.g.d>(0);
        final androidx.room.c.g _infoPhotoFilter = new androidx.room.c.g("photo_filter", _columnsPhotoFilter, _foreignKeysPhotoFilter, _indicesPhotoFilter);
        final androidx.room.c.g _existingPhotoFilter = androidx.room.c.g.a(_db, "photo_filter");
        if (!_infoPhotoFilter.equals(_existingPhotoFilter)) {
          return new t.b(false, "photo_filter(com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity).\n"
                  + " Expected:\n" + _infoPhotoFilter + "\n"
                  + " Found:\n" + _existingPhotoFilter);
        }
        final HashMap<String, androidx.room.c.g.a> _columnsDeletedPhoto = new HashMap<String, androidx.room.c.g.a>(4);
        _columnsDeletedPhoto.put("local_path", new androidx.room.c.g.a("local_path", "TEXT", true, 1, null, 1));
        _columnsDeletedPhoto.put("file_name", new androidx.room.c.g.a("file_name", "TEXT", true, 0, null, 1));
        _columnsDeletedPhoto.put("file_size", new androidx.room.c.g.a("file_size", "INTEGER", true, 0, null, 1));
        _columnsDeletedPhoto.put("backend_id", new androidx.room.c.g.a("backend_id", "TEXT", true, 0, null, 1));
        final HashSet<androidx.room.c.g.b> _foreignKeysDeletedPhoto = new HashSet<androidx.room.c.g.b>(0);
        final HashSet<androidx.room.c.g.d> _indicesDeletedPhoto = new HashSet<androidx.room.c.g.d>(1);
        // The columns are listed in the same order as the CREATE INDEX in b: local_path,
        // file_name, file_size. Keep that order on both sides.
        _indicesDeletedPhoto.add(new androidx.room.c.g.d("index_mgr_34_35_deleted_photo_local_path_file_name_file_size", false, Arrays.asList("local_path", "file_name", "file_size")));
        final androidx.room.c.g _infoDeletedPhoto = new androidx.room.c.g("mgr_34_35_deleted_photo", _columnsDeletedPhoto, _foreignKeysDeletedPhoto, _indicesDeletedPhoto);
        final androidx.room.c.g _existingDeletedPhoto = androidx.room.c.g.a(_db, "mgr_34_35_deleted_photo");
        if (!_infoDeletedPhoto.equals(_existingDeletedPhoto)) {
          // The message names the entity class for mgr_34_35_deleted_photo, which lives under the
          // m_34_35 package rather than the entity package.
          return new t.b(false, "mgr_34_35_deleted_photo(com.evsatro.cloudikephotos.core.data.migration.m_34_35.DeletedPhoto_Mgr_34_35).\n"
                  + " Expected:\n" + _infoDeletedPhoto + "\n"
                  + " Found:\n" + _existingDeletedPhoto);
        }
        // Reached only when all 13 tables match their expected shape.
        return new t.b(true, null);
      }

      @Override
      public void h(androidx.h.a.b db) {
      }
    }, "3dadee6fff38b6219f673ae31c95074c", "f08be258c0ffcbfcf46a1497ea165928");
    // The configuration handed to the factory carries _openHelper, so the callback above is tied
    // to the helper this method returns.
    final androidx.h.a.c.b _sqliteConfig = androidx.h.a.c.b.a(configuration.b)
        .a(configuration.c)
        .a(_openHelper)
        .a();
    final androidx.h.a.c _helper = configuration.a.b(_sqliteConfig);
    return _helper;
  }

  @Override
  protected k c() {
    // Both maps are empty, so no shadow-table or view entries are passed along with the table
    // names.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Keep this list in step with the tables that b creates, a drops and f checks. All four
    // currently name the same 13 tables.
    return new k(this, _shadowTablesMap, _viewTables, "photo_master","photo_attr","local_file","upload","bucket","album","photo_to_album","family","family_member","photo_search_result","album_search_result","photo_filter","mgr_34_35_deleted_photo");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> d() {
    // The map is built anew on every call and holds 10 entries. Each value is the list returned by
    // the named class's static getRequiredConverters().
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PhotoMasterDao.class, PhotoDao2.getRequiredConverters());
    _typeConvertersMap.put(PhotoUploadDao.class, PhotoDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteDao.class, BucketDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AlbumDao.class, AlbumDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PhotoCacheDao.class, PhotoToAlbumDao.getRequiredConverters());
    _typeConvertersMap.put(FamilyDao.class, FamilyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PhotoDao.class, SearchResultDao.getRequiredConverters());
    _typeConvertersMap.put(CleanerDataSource.class, LocalPhotoDao.getRequiredConverters());
    _typeConvertersMap.put(DeletedPhotoDao.class, DeletedPhotoDao2.getRequiredConverters());
    _typeConvertersMap.put(BaseDao.class, SearchResultDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Returns the one PhotoDao2 for this database, created on first use.
   */
  @Override
  public PhotoMasterDao photoMasterDao() {
    // This uses double-checked locking. Once the field is set, callers return without taking the
    // lock. The second null test inside synchronized(this) means that when two threads race on the
    // first call, only one instance is built and both get it. All getters lock on the same
    // database object.
    if (photoMasterDao != null) {
      return photoMasterDao;
    } else {
      // The lock is held only on the slow path. Building the DAO inside it means a concurrent
      // caller waits and then receives the instance built here.
      synchronized(this) {
        if(photoMasterDao == null) {
          photoMasterDao = new PhotoDao2(this);
        }
        return photoMasterDao;
      }
    }
  }

  /**
   * Returns the one PhotoDaoImpl, kept in photoAttrDao. No other method in this class writes that
   * field.
   */
  @Override
  public PhotoUploadDao familyDao() {
    // This uses the same lazy, double-checked pattern as photoMasterDao().
    if (photoAttrDao != null) {
      return photoAttrDao;
    } else {
      synchronized(this) {
        if(photoAttrDao == null) {
          photoAttrDao = new PhotoDaoImpl(this);
        }
        return photoAttrDao;
      }
    }
  }

  /**
   * Returns the one BucketDaoImpl, kept in localFileDao and created on first call under the shared
   * lock.
   */
  @Override
  public FavoriteDao photoAttrDao() {
    if (localFileDao != null) {
      return localFileDao;
    } else {
      synchronized(this) {
        if(localFileDao == null) {
          localFileDao = new BucketDaoImpl(this);
        }
        return localFileDao;
      }
    }
  }

  /**
   * Returns the one AlbumDaoImpl, kept in uploadDao and created on first call under the shared
   * lock.
   */
  @Override
  public AlbumDao albumDao() {
    if (uploadDao != null) {
      return uploadDao;
    } else {
      synchronized(this) {
        if(uploadDao == null) {
          uploadDao = new AlbumDaoImpl(this);
        }
        return uploadDao;
      }
    }
  }

  /**
   * Returns the one PhotoToAlbumDao, kept in bucketDao and created on first call under the shared
   * lock.
   */
  @Override
  public PhotoCacheDao localFileDao() {
    if (bucketDao != null) {
      return bucketDao;
    } else {
      synchronized(this) {
        if(bucketDao == null) {
          bucketDao = new PhotoToAlbumDao(this);
        }
        return bucketDao;
      }
    }
  }

  /**
   * Returns the one FamilyDaoImpl, kept in albumDao and created on first call under the shared
   * lock.
   */
  @Override
  public FamilyDao uploadDao() {
    if (albumDao != null) {
      return albumDao;
    } else {
      synchronized(this) {
        if(albumDao == null) {
          albumDao = new FamilyDaoImpl(this);
        }
        return albumDao;
      }
    }
  }

  /**
   * Returns the one SearchResultDao, kept in familyDao and created on first call under the shared
   * lock.
   */
  @Override
  public PhotoDao monthSectionDao() {
    if (familyDao != null) {
      return familyDao;
    } else {
      synchronized(this) {
        if(familyDao == null) {
          familyDao = new SearchResultDao(this);
        }
        return familyDao;
      }
    }
  }

  /**
   * Returns the one LocalPhotoDao, kept in searchDao and created on first call under the shared
   * lock.
   */
  @Override
  public CleanerDataSource evsatroDao() {
    if (searchDao != null) {
      return searchDao;
    } else {
      synchronized(this) {
        if(searchDao == null) {
          searchDao = new LocalPhotoDao(this);
        }
        return searchDao;
      }
    }
  }

  /**
   * Returns the one DeletedPhotoDao2, kept in deletedPhotoDao and created on first call under the
   * shared lock.
   */
  @Override
  public DeletedPhotoDao mediaStoreDao() {
    if (deletedPhotoDao != null) {
      return deletedPhotoDao;
    } else {
      synchronized(this) {
        if(deletedPhotoDao == null) {
          deletedPhotoDao = new DeletedPhotoDao2(this);
        }
        return deletedPhotoDao;
      }
    }
  }
}
