/*
 * Implements PhotoDatabase on Room by building the SQLite open helper, whose delegate creates,
 * drops and checks thirteen tables. It also registers those tables for change tracking, empties
 * them on demand and hands out DAO objects. RoomOpenHelper drives the delegate while the file is
 * opened: createAllTables and onCreate for a new file, and onPreMigrate, migrations,
 * onValidateSchema and onPostMigrate for an older version. onOpen runs on every open, stores the
 * connection and starts invalidation tracking. The same table names are spelled out in the CREATE
 * statements, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so a
 * schema change must touch all five together. The shared state is the nine volatile DAO fields,
 * each filled at most once under the instance lock.
 */
package com.evsatro.cloudikephotos.core.data;

import androidx.room.RoomDatabase;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import com.evsatro.cloudikephotos.core.data.dao.AlbumDao;
import com.evsatro.cloudikephotos.core.data.dao.AlbumDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.BaseDao;
import com.evsatro.cloudikephotos.core.data.dao.BucketDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.FavoriteDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoCacheDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.PhotoDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoToAlbumDao;
import com.evsatro.cloudikephotos.core.data.dao.PhotoUploadDao;
import com.evsatro.cloudikephotos.core.data.dao.SearchResultDao;
import com.evsatro.cloudikephotos.core.data.dao.SearchResultDaoImpl;
import com.evsatro.cloudikephotos.core.data.deleted.DeletedPhotoDao;
import com.evsatro.cloudikephotos.core.data.deleted.DeletedPhotoDaoImpl;
import com.evsatro.cloudikephotos.search.CleanerDataSource;
import com.evsatro.cloudikephotos.search.LocalPhotoDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database that Room instantiates for PhotoDatabase; everything it knows about the schema
 * is repeated as literal SQL and TableInfo values below rather than read from the entity classes.
 */
public final class PhotoDatabase_Impl extends PhotoDatabase {
  /**
   * Volatile so that a DAO assigned inside a getter's synchronized block is seen fully built by
   * threads taking the unlocked fast path; the same holds for every DAO field below.
   */
  private volatile PhotoMasterDao photoMasterDao;

  /**
   * Cache for uploadDao(), which stores a PhotoDaoImpl here.
   */
  private volatile PhotoUploadDao photoAttrDao;

  /**
   * Cache for photoAttrDao(), which stores a BucketDaoImpl here.
   */
  private volatile FavoriteDao localFileDao;

  /**
   * Cache for albumDao(), which stores an AlbumDaoImpl here.
   */
  private volatile AlbumDao uploadDao;

  /**
   * Cache for localFileDao(), which stores a PhotoToAlbumDao here.
   */
  private volatile PhotoCacheDao bucketDao;

  /**
   * Cache for familyDao(), which stores a FamilyDaoImpl here.
   */
  private volatile FamilyDao albumDao;

  /**
   * Cache for monthSectionDao(), which stores a SearchResultDao here.
   */
  private volatile PhotoDao familyDao;

  /**
   * Cache for evsatroDao(), which stores a LocalPhotoDao here.
   */
  private volatile CleanerDataSource searchDao;

  private volatile DeletedPhotoDao deletedPhotoDao;

  /**
   * Builds the helper Room uses for every connection. The RoomOpenHelper created here becomes the
   * framework callback, so create, upgrade and open events on the database file all route through
   * the delegate defined inline.
   */
  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
    // The int given to the Delegate is the schema version that RoomOpenHelper compares with the
    // version stored in the file. The first string after the delegate is the identity hash checked
    // against the row that createAllTables writes into room_master_table; if neither hash matches
    // the stored one, opening fails.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(42) {
      // Runs for a new file. Every statement uses IF NOT EXISTS, so running it over tables that
      // already exist leaves them and their rows as they are.
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The NOT NULL flags on these columns must agree one for one with the notNull arguments in
        // onValidateSchema, or validation reports a mismatch. AUTOINCREMENT means SQLite does not
        // hand out a photo_autoid used by a deleted row again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_master` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `backend_trash_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_deleted` INTEGER NOT NULL)");
        // Index names are part of what validation compares, so renaming any index here needs the
        // same name in the matching TableInfo.Index.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_backend_id` ON `photo_master` (`backend_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_attr_id_p` ON `photo_master` (`attr_id_p`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)");
        // checksum is NOT NULL and has its own index just below, so lookups by checksum avoid a
        // full scan of photo_attr.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_attr` (`attr_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `file_path` TEXT, `file_local_id` INTEGER, `media_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `size` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `is_bucket_enabled_a` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_attr_checksum` ON `photo_attr` (`checksum`)");
        // local_file gets three single-column indexes, on attr_id_f, local_id and
        // is_bucket_enabled_f.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_file` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_attr_id_f` ON `local_file` (`attr_id_f`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_local_id` ON `local_file` (`local_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_is_bucket_enabled_f` ON `local_file` (`is_bucket_enabled_f`)");
        // next_retry_at is NOT NULL and indexed, so ordering or filtering pending uploads by that
        // time can use the index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `upload` (`upload_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photo_id` INTEGER NOT NULL, `operation_id` TEXT, `proxy_upload_id` TEXT, `is_forced` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `progress` REAL NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_upload_next_retry_at` ON `upload` (`next_retry_at`)");
        // bucket, album, family and family_member use a TEXT primary key with no AUTOINCREMENT, so
        // the caller supplies each key and inserting a duplicate key conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bucket` (`bucket_id` TEXT NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`bucket_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `cover_id` TEXT, `album_created_at` INTEGER NOT NULL, `album_updated_at` INTEGER NOT NULL, `album_description` TEXT, `album_description_lower` TEXT, `album_type` TEXT NOT NULL, `photo_count` INTEGER NOT NULL, `first_photo_created_at` INTEGER NOT NULL, `last_photo_created_at` INTEGER NOT NULL, `shared_hash` TEXT, `shared_edit` INTEGER NOT NULL, `shared_link` TEXT, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`album_id`))");
        // The composite key lets a given photo_id_r and album_id_r pair appear only once, while
        // each id on its own can repeat across rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_to_album` (`photo_id_r` TEXT NOT NULL, `album_id_r` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`photo_id_r`, `album_id_r`))");
        // family_invite_hash and family_invite_expires_at are the only nullable columns of family.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `family` (`family_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `family_owner_id` INTEGER NOT NULL, `family_is_opened` INTEGER NOT NULL, `shared_user_id` INTEGER NOT NULL, `family_created_at` INTEGER NOT NULL, `family_updated_at` INTEGER NOT NULL, `family_invite_hash` TEXT, `family_invite_expires_at` INTEGER, PRIMARY KEY(`family_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `family_member` (`member_id` TEXT NOT NULL, `member_name` TEXT NOT NULL, `member_user_id` INTEGER NOT NULL, `member_family_id` TEXT NOT NULL, `member_role` TEXT NOT NULL, PRIMARY KEY(`member_id`))");
        // Keyed by backend_id, so one photo appears at most once in the search results, with
        // created_orig_at indexed for ordering.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_search_result` (`backend_id` TEXT NOT NULL, `created_orig_at` INTEGER NOT NULL, `is_cover` INTEGER NOT NULL, PRIMARY KEY(`backend_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_search_result_created_orig_at` ON `photo_search_result` (`created_orig_at`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `album_search_result` (`album_id` TEXT NOT NULL, PRIMARY KEY(`album_id`))");
        // Both filter columns are nullable, unlike most columns in this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_filter` (`filter_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `is_uploaded` INTEGER, `media_type` TEXT)");
        // The primary key is local_path alone, while the index below leads with local_path and
        // adds file_name and file_size.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mgr_34_35_deleted_photo` (`local_path` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `backend_id` TEXT NOT NULL, PRIMARY KEY(`local_path`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_mgr_34_35_deleted_photo_local_path_file_name_file_size` ON `mgr_34_35_deleted_photo` (`local_path`, `file_name`, `file_size`)");
        // Room's bookkeeping table; dropAllTables and clearAllTables leave it alone, so it is not
        // part of the app data.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with the fixed id keeps a single row, so running this again overwrites
        // the stored hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3dadee6fff38b6219f673ae31c95074c')");
      }

      // Called when Room rebuilds the schema destructively; it drops the same thirteen app tables
      // that createAllTables makes, and none of their data survives.
      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `photo_master`");
        _db.execSQL("DROP TABLE IF EXISTS `photo_attr`");
        _db.execSQL("DROP TABLE IF EXISTS `local_file`");
        _db.execSQL("DROP TABLE IF EXISTS `upload`");
        _db.execSQL("DROP TABLE IF EXISTS `bucket`");
        _db.execSQL("DROP TABLE IF EXISTS `album`");
        _db.execSQL("DROP TABLE IF EXISTS `photo_to_album`");
        _db.execSQL("DROP TABLE IF EXISTS `family`");
        _db.execSQL("DROP TABLE IF EXISTS `family_member`");
        _db.execSQL("DROP TABLE IF EXISTS `photo_search_result`");
        _db.execSQL("DROP TABLE IF EXISTS `album_search_result`");
        _db.execSQL("DROP TABLE IF EXISTS `photo_filter`");
        _db.execSQL("DROP TABLE IF EXISTS `mgr_34_35_deleted_photo`");
        // mCallbacks is null-checked, and when present its entries are called in list order after all
        // tables are dropped. The size is read once before the loop, so entries added during the
        // loop are not visited.
        if (PhotoDatabase_Impl.this.mCallbacks != null) {
          final int _size = PhotoDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < _size; i++) {
            ((RoomDatabase.Callback) PhotoDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(_db);
          }
        }
      }

      // Called by RoomOpenHelper after createAllTables on a new file; mCallbacks is null when no
      // callbacks were registered, and the size is read once as in dropAllTables.
      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (PhotoDatabase_Impl.this.mCallbacks != null) {
          final int _size = PhotoDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < _size; i++) {
            ((RoomDatabase.Callback) PhotoDatabase_Impl.this.mCallbacks.get(i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // mDatabase is assigned before a(_db) runs and before any entry of mCallbacks is called, so all of them
        // find this connection already stored.
        PhotoDatabase_Impl.this.mDatabase = _db;
        // Starts invalidation tracking on this connection, so writes to the tables named in
        // createInvalidationTracker reach observers; it runs before any callback's onOpen sees the
        // connection.
        PhotoDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (PhotoDatabase_Impl.this.mCallbacks != null) {
          final int _size = PhotoDatabase_Impl.this.mCallbacks.size();
          for (int i = 0; i < _size; i++) {
            ((RoomDatabase.Callback) PhotoDatabase_Impl.this.mCallbacks.get(i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before any migration runs, so a migration that changes
        // tables does not fire them midway.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected schema of every table with the one found in the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Columns are keyed by name in a HashMap, so their order does not matter. Each Column
        // carries the name, declared type, a not-null flag and a primary-key position, where 0
        // means not part of the key and 1 upward gives the position within it.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPhotoMaster = new HashMap<String, androidx.room.util.TableInfo.Column>(18);
        _columnsPhotoMaster.put("photo_autoid", new androidx.room.util.TableInfo.Column("photo_autoid", "INTEGER", true, 1, null, 1));
        _columnsPhotoMaster.put("attr_id_p", new androidx.room.util.TableInfo.Column("attr_id_p", "INTEGER", true, 0, null, 1));
        _columnsPhotoMaster.put("backend_id", new androidx.room.util.TableInfo.Column("backend_id", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("user_id", new androidx.room.util.TableInfo.Column("user_id", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("created_at", new androidx.room.util.TableInfo.Column("created_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("updated_at", new androidx.room.util.TableInfo.Column("updated_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("deleted_at", new androidx.room.util.TableInfo.Column("deleted_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("created_orig_at", new androidx.room.util.TableInfo.Column("created_orig_at", "INTEGER", true, 0, null, 1));
        _columnsPhotoMaster.put("description", new androidx.room.util.TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("preview_url", new androidx.room.util.TableInfo.Column("preview_url", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("small_url", new androidx.room.util.TableInfo.Column("small_url", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("middle_url", new androidx.room.util.TableInfo.Column("middle_url", "TEXT", false, 0, null, 1));
        _columnsPhotoMaster.put("client_created_at", new androidx.room.util.TableInfo.Column("client_created_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("client_modified_at", new androidx.room.util.TableInfo.Column("client_modified_at", "INTEGER", false, 0, null, 1));
        _columnsPhotoMaster.put("backend_is_exist", new androidx.room.util.TableInfo.Column("backend_is_exist", "INTEGER", true, 0, null, 1));
        _columnsPhotoMaster.put("backend_trash_is_exist", new androidx.room.util.TableInfo.Column("backend_trash_is_exist", "INTEGER", true, 0, null, 1));
        _columnsPhotoMaster.put("upload_status", new androidx.room.util.TableInfo.Column("upload_status", "TEXT", true, 0, null, 1));
        _columnsPhotoMaster.put("is_deleted", new androidx.room.util.TableInfo.Column("is_deleted", "INTEGER", true, 0, null, 1));
        // An empty set means the live table must have no foreign keys at all for the comparison to
        // pass.
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysPhotoMaster = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        // Each Index gives its name, a unique flag (false for all of these) and its columns in
        // order, matching the CREATE INDEX statements.
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPhotoMaster = new HashSet<androidx.room.util.TableInfo.Index>(3);
        _indicesPhotoMaster.add(new androidx.room.util.TableInfo.Index("index_photo_master_backend_id", false, Arrays.asList("backend_id")));
        _indicesPhotoMaster.add(new androidx.room.util.TableInfo.Index("index_photo_master_attr_id_p", false, Arrays.asList("attr_id_p")));
        _indicesPhotoMaster.add(new androidx.room.util.TableInfo.Index("index_photo_master_created_orig_at", false, Arrays.asList("created_orig_at")));
        final androidx.room.util.TableInfo _infoPhotoMaster = new androidx.room.util.TableInfo("photo_master", _columnsPhotoMaster, _foreignKeysPhotoMaster, _indicesPhotoMaster);
        // Reads the table's actual columns, foreign keys and indices from the open database, so
        // the comparison is against what the file really holds.
        final androidx.room.util.TableInfo _existingPhotoMaster = androidx.room.util.TableInfo.read(_db, "photo_master");
        // The first table that differs ends validation and returns false; later tables are not
        // checked. For example, if the file had description declared NOT NULL, the description
        // Column's notNull flag would differ and this branch would return.
        if (!_infoPhotoMaster.equals(_existingPhotoMaster)) {
          // The message names the table and its entity class, then dumps the expected and found
          // TableInfo; RoomOpenHelper raises it as an error, so the app cannot open a database
          // with a mismatched schema.
          return new RoomOpenHelper.ValidationResult(false, "photo_master(com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity).\n"
                  + " Expected:\n" + _infoPhotoMaster + "\n"
                  + " Found:\n" + _existingPhotoMaster);
        }
        // photo_attr repeats the same check with thirteen columns and the single checksum index.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPhotoAttr = new HashMap<String, androidx.room.util.TableInfo.Column>(13);
        _columnsPhotoAttr.put("attr_autoid", new androidx.room.util.TableInfo.Column("attr_autoid", "INTEGER", true, 1, null, 1));
        _columnsPhotoAttr.put("file_id", new androidx.room.util.TableInfo.Column("file_id", "INTEGER", true, 0, null, 1));
        _columnsPhotoAttr.put("file_path", new androidx.room.util.TableInfo.Column("file_path", "TEXT", false, 0, null, 1));
        _columnsPhotoAttr.put("file_local_id", new androidx.room.util.TableInfo.Column("file_local_id", "INTEGER", false, 0, null, 1));
        _columnsPhotoAttr.put("media_type", new androidx.room.util.TableInfo.Column("media_type", "TEXT", true, 0, null, 1));
        _columnsPhotoAttr.put("mime_type", new androidx.room.util.TableInfo.Column("mime_type", "TEXT", true, 0, null, 1));
        _columnsPhotoAttr.put("width", new androidx.room.util.TableInfo.Column("width", "INTEGER", true, 0, null, 1));
        _columnsPhotoAttr.put("height", new androidx.room.util.TableInfo.Column("height", "INTEGER", true, 0, null, 1));
        _columnsPhotoAttr.put("longitude", new androidx.room.util.TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsPhotoAttr.put("latitude", new androidx.room.util.TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsPhotoAttr.put("size", new androidx.room.util.TableInfo.Column("size", "INTEGER", true, 0, null, 1));
        _columnsPhotoAttr.put("checksum", new androidx.room.util.TableInfo.Column("checksum", "TEXT", true, 0, null, 1));
        _columnsPhotoAttr.put("is_bucket_enabled_a", new androidx.room.util.TableInfo.Column("is_bucket_enabled_a", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysPhotoAttr = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPhotoAttr = new HashSet<androidx.room.util.TableInfo.Index>(1);
        _indicesPhotoAttr.add(new androidx.room.util.TableInfo.Index("index_photo_attr_checksum", false, Arrays.asList("checksum")));
        final androidx.room.util.TableInfo _infoPhotoAttr = new androidx.room.util.TableInfo("photo_attr", _columnsPhotoAttr, _foreignKeysPhotoAttr, _indicesPhotoAttr);
        final androidx.room.util.TableInfo _existingPhotoAttr = androidx.room.util.TableInfo.read(_db, "photo_attr");
        if (!_infoPhotoAttr.equals(_existingPhotoAttr)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_attr(com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity).\n"
                  + " Expected:\n" + _infoPhotoAttr + "\n"
                  + " Found:\n" + _existingPhotoAttr);
        }
        // local_file must show nine columns and exactly the three indexes created for it.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsLocalFile = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
        _columnsLocalFile.put("file_autoid", new androidx.room.util.TableInfo.Column("file_autoid", "INTEGER", true, 1, null, 1));
        _columnsLocalFile.put("attr_id_f", new androidx.room.util.TableInfo.Column("attr_id_f", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("local_id", new androidx.room.util.TableInfo.Column("local_id", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("path", new androidx.room.util.TableInfo.Column("path", "TEXT", true, 0, null, 1));
        _columnsLocalFile.put("bucket_id_f", new androidx.room.util.TableInfo.Column("bucket_id_f", "TEXT", true, 0, null, 1));
        _columnsLocalFile.put("taken_at", new androidx.room.util.TableInfo.Column("taken_at", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("added_at", new androidx.room.util.TableInfo.Column("added_at", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("modified_at", new androidx.room.util.TableInfo.Column("modified_at", "INTEGER", true, 0, null, 1));
        _columnsLocalFile.put("is_bucket_enabled_f", new androidx.room.util.TableInfo.Column("is_bucket_enabled_f", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysLocalFile = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesLocalFile = new HashSet<androidx.room.util.TableInfo.Index>(3);
        _indicesLocalFile.add(new androidx.room.util.TableInfo.Index("index_local_file_attr_id_f", false, Arrays.asList("attr_id_f")));
        _indicesLocalFile.add(new androidx.room.util.TableInfo.Index("index_local_file_local_id", false, Arrays.asList("local_id")));
        _indicesLocalFile.add(new androidx.room.util.TableInfo.Index("index_local_file_is_bucket_enabled_f", false, Arrays.asList("is_bucket_enabled_f")));
        final androidx.room.util.TableInfo _infoLocalFile = new androidx.room.util.TableInfo("local_file", _columnsLocalFile, _foreignKeysLocalFile, _indicesLocalFile);
        final androidx.room.util.TableInfo _existingLocalFile = androidx.room.util.TableInfo.read(_db, "local_file");
        if (!_infoLocalFile.equals(_existingLocalFile)) {
          return new RoomOpenHelper.ValidationResult(false, "local_file(com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity).\n"
                  + " Expected:\n" + _infoLocalFile + "\n"
                  + " Found:\n" + _existingLocalFile);
        }
        // For upload, progress must be REAL and next_retry_at indexed, as in its CREATE statement.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUpload = new HashMap<String, androidx.room.util.TableInfo.Column>(8);
        _columnsUpload.put("upload_autoid", new androidx.room.util.TableInfo.Column("upload_autoid", "INTEGER", true, 1, null, 1));
        _columnsUpload.put("photo_id", new androidx.room.util.TableInfo.Column("photo_id", "INTEGER", true, 0, null, 1));
        _columnsUpload.put("operation_id", new androidx.room.util.TableInfo.Column("operation_id", "TEXT", false, 0, null, 1));
        _columnsUpload.put("proxy_upload_id", new androidx.room.util.TableInfo.Column("proxy_upload_id", "TEXT", false, 0, null, 1));
        _columnsUpload.put("is_forced", new androidx.room.util.TableInfo.Column("is_forced", "INTEGER", true, 0, null, 1));
        _columnsUpload.put("retry_count", new androidx.room.util.TableInfo.Column("retry_count", "INTEGER", true, 0, null, 1));
        _columnsUpload.put("next_retry_at", new androidx.room.util.TableInfo.Column("next_retry_at", "INTEGER", true, 0, null, 1));
        _columnsUpload.put("progress", new androidx.room.util.TableInfo.Column("progress", "REAL", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUpload = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUpload = new HashSet<androidx.room.util.TableInfo.Index>(1);
        _indicesUpload.add(new androidx.room.util.TableInfo.Index("index_upload_next_retry_at", false, Arrays.asList("next_retry_at")));
        final androidx.room.util.TableInfo _infoUpload = new androidx.room.util.TableInfo("upload", _columnsUpload, _foreignKeysUpload, _indicesUpload);
        final androidx.room.util.TableInfo _existingUpload = androidx.room.util.TableInfo.read(_db, "upload");
        if (!_infoUpload.equals(_existingUpload)) {
          return new RoomOpenHelper.ValidationResult(false, "upload(com.evsatro.cloudikephotos.core.data.entity.UploadEntity).\n"
                  + " Expected:\n" + _infoUpload + "\n"
                  + " Found:\n" + _existingUpload);
        }
        // bucket has neither indexes nor foreign keys, so only its five columns and the text key
        // are compared.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsBucket = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
        _columnsBucket.put("bucket_id", new androidx.room.util.TableInfo.Column("bucket_id", "TEXT", true, 1, null, 1));
        _columnsBucket.put("path", new androidx.room.util.TableInfo.Column("path", "TEXT", true, 0, null, 1));
        _columnsBucket.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsBucket.put("is_enabled", new androidx.room.util.TableInfo.Column("is_enabled", "INTEGER", true, 0, null, 1));
        _columnsBucket.put("is_exist", new androidx.room.util.TableInfo.Column("is_exist", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysBucket = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesBucket = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoBucket = new androidx.room.util.TableInfo("bucket", _columnsBucket, _foreignKeysBucket, _indicesBucket);
        final androidx.room.util.TableInfo _existingBucket = androidx.room.util.TableInfo.read(_db, "bucket");
        if (!_infoBucket.equals(_existingBucket)) {
          return new RoomOpenHelper.ValidationResult(false, "bucket(com.evsatro.cloudikephotos.core.data.entity.BucketEntity).\n"
                  + " Expected:\n" + _infoBucket + "\n"
                  + " Found:\n" + _existingBucket);
        }
        // album has fourteen columns; the nullable ones are cover_id, both description columns,
        // shared_hash and shared_link.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAlbum = new HashMap<String, androidx.room.util.TableInfo.Column>(14);
        _columnsAlbum.put("album_id", new androidx.room.util.TableInfo.Column("album_id", "TEXT", true, 1, null, 1));
        _columnsAlbum.put("cover_id", new androidx.room.util.TableInfo.Column("cover_id", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("album_created_at", new androidx.room.util.TableInfo.Column("album_created_at", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("album_updated_at", new androidx.room.util.TableInfo.Column("album_updated_at", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("album_description", new androidx.room.util.TableInfo.Column("album_description", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("album_description_lower", new androidx.room.util.TableInfo.Column("album_description_lower", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("album_type", new androidx.room.util.TableInfo.Column("album_type", "TEXT", true, 0, null, 1));
        _columnsAlbum.put("photo_count", new androidx.room.util.TableInfo.Column("photo_count", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("first_photo_created_at", new androidx.room.util.TableInfo.Column("first_photo_created_at", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("last_photo_created_at", new androidx.room.util.TableInfo.Column("last_photo_created_at", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("shared_hash", new androidx.room.util.TableInfo.Column("shared_hash", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("shared_edit", new androidx.room.util.TableInfo.Column("shared_edit", "INTEGER", true, 0, null, 1));
        _columnsAlbum.put("shared_link", new androidx.room.util.TableInfo.Column("shared_link", "TEXT", false, 0, null, 1));
        _columnsAlbum.put("is_exist", new androidx.room.util.TableInfo.Column("is_exist", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysAlbum = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAlbum = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoAlbum = new androidx.room.util.TableInfo("album", _columnsAlbum, _foreignKeysAlbum, _indicesAlbum);
        final androidx.room.util.TableInfo _existingAlbum = androidx.room.util.TableInfo.read(_db, "album");
        if (!_infoAlbum.equals(_existingAlbum)) {
          return new RoomOpenHelper.ValidationResult(false, "album(com.evsatro.cloudikephotos.core.data.entity.AlbumEntity).\n"
                  + " Expected:\n" + _infoAlbum + "\n"
                  + " Found:\n" + _existingAlbum);
        }
        // photo_to_album is checked as a two-column key with an is_exist flag.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPhotoToAlbum = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
        _columnsPhotoToAlbum.put("photo_id_r", new androidx.room.util.TableInfo.Column("photo_id_r", "TEXT", true, 1, null, 1));
        // Position 2 makes album_id_r the second key column, matching PRIMARY KEY(`photo_id_r`,
        // `album_id_r`); swapping the positions would fail validation.
        _columnsPhotoToAlbum.put("album_id_r", new androidx.room.util.TableInfo.Column("album_id_r", "TEXT", true, 2, null, 1));
        _columnsPhotoToAlbum.put("is_exist", new androidx.room.util.TableInfo.Column("is_exist", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysPhotoToAlbum = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPhotoToAlbum = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoPhotoToAlbum = new androidx.room.util.TableInfo("photo_to_album", _columnsPhotoToAlbum, _foreignKeysPhotoToAlbum, _indicesPhotoToAlbum);
        final androidx.room.util.TableInfo _existingPhotoToAlbum = androidx.room.util.TableInfo.read(_db, "photo_to_album");
        if (!_infoPhotoToAlbum.equals(_existingPhotoToAlbum)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_to_album(com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity).\n"
                  + " Expected:\n" + _infoPhotoToAlbum + "\n"
                  + " Found:\n" + _existingPhotoToAlbum);
        }
        // family is compared with its two nullable invite columns marked notNull false.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsFamily = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
        _columnsFamily.put("family_id", new androidx.room.util.TableInfo.Column("family_id", "TEXT", true, 1, null, 1));
        _columnsFamily.put("family_name", new androidx.room.util.TableInfo.Column("family_name", "TEXT", true, 0, null, 1));
        _columnsFamily.put("family_owner_id", new androidx.room.util.TableInfo.Column("family_owner_id", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("family_is_opened", new androidx.room.util.TableInfo.Column("family_is_opened", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("shared_user_id", new androidx.room.util.TableInfo.Column("shared_user_id", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("family_created_at", new androidx.room.util.TableInfo.Column("family_created_at", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("family_updated_at", new androidx.room.util.TableInfo.Column("family_updated_at", "INTEGER", true, 0, null, 1));
        _columnsFamily.put("family_invite_hash", new androidx.room.util.TableInfo.Column("family_invite_hash", "TEXT", false, 0, null, 1));
        _columnsFamily.put("family_invite_expires_at", new androidx.room.util.TableInfo.Column("family_invite_expires_at", "INTEGER", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysFamily = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesFamily = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoFamily = new androidx.room.util.TableInfo("family", _columnsFamily, _foreignKeysFamily, _indicesFamily);
        final androidx.room.util.TableInfo _existingFamily = androidx.room.util.TableInfo.read(_db, "family");
        if (!_infoFamily.equals(_existingFamily)) {
          return new RoomOpenHelper.ValidationResult(false, "family(com.evsatro.cloudikephotos.core.data.entity.FamilyEntity).\n"
                  + " Expected:\n" + _infoFamily + "\n"
                  + " Found:\n" + _existingFamily);
        }
        // family_member has five columns, all NOT NULL, with member_id as the only key column.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsFamilyMember = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
        _columnsFamilyMember.put("member_id", new androidx.room.util.TableInfo.Column("member_id", "TEXT", true, 1, null, 1));
        _columnsFamilyMember.put("member_name", new androidx.room.util.TableInfo.Column("member_name", "TEXT", true, 0, null, 1));
        _columnsFamilyMember.put("member_user_id", new androidx.room.util.TableInfo.Column("member_user_id", "INTEGER", true, 0, null, 1));
        _columnsFamilyMember.put("member_family_id", new androidx.room.util.TableInfo.Column("member_family_id", "TEXT", true, 0, null, 1));
        _columnsFamilyMember.put("member_role", new androidx.room.util.TableInfo.Column("member_role", "TEXT", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysFamilyMember = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesFamilyMember = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoFamilyMember = new androidx.room.util.TableInfo("family_member", _columnsFamilyMember, _foreignKeysFamilyMember, _indicesFamilyMember);
        final androidx.room.util.TableInfo _existingFamilyMember = androidx.room.util.TableInfo.read(_db, "family_member");
        if (!_infoFamilyMember.equals(_existingFamilyMember)) {
          return new RoomOpenHelper.ValidationResult(false, "family_member(com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity).\n"
                  + " Expected:\n" + _infoFamilyMember + "\n"
                  + " Found:\n" + _existingFamilyMember);
        }
        // photo_search_result must carry its created_orig_at index to pass.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPhotoSearchResult = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
        _columnsPhotoSearchResult.put("backend_id", new androidx.room.util.TableInfo.Column("backend_id", "TEXT", true, 1, null, 1));
        _columnsPhotoSearchResult.put("created_orig_at", new androidx.room.util.TableInfo.Column("created_orig_at", "INTEGER", true, 0, null, 1));
        _columnsPhotoSearchResult.put("is_cover", new androidx.room.util.TableInfo.Column("is_cover", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysPhotoSearchResult = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPhotoSearchResult = new HashSet<androidx.room.util.TableInfo.Index>(1);
        _indicesPhotoSearchResult.add(new androidx.room.util.TableInfo.Index("index_photo_search_result_created_orig_at", false, Arrays.asList("created_orig_at")));
        final androidx.room.util.TableInfo _infoPhotoSearchResult = new androidx.room.util.TableInfo("photo_search_result", _columnsPhotoSearchResult, _foreignKeysPhotoSearchResult, _indicesPhotoSearchResult);
        final androidx.room.util.TableInfo _existingPhotoSearchResult = androidx.room.util.TableInfo.read(_db, "photo_search_result");
        if (!_infoPhotoSearchResult.equals(_existingPhotoSearchResult)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_search_result(com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity).\n"
                  + " Expected:\n" + _infoPhotoSearchResult + "\n"
                  + " Found:\n" + _existingPhotoSearchResult);
        }
        // album_search_result is a single-column table whose only column is its key.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAlbumSearchResult = new HashMap<String, androidx.room.util.TableInfo.Column>(1);
        _columnsAlbumSearchResult.put("album_id", new androidx.room.util.TableInfo.Column("album_id", "TEXT", true, 1, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysAlbumSearchResult = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAlbumSearchResult = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoAlbumSearchResult = new androidx.room.util.TableInfo("album_search_result", _columnsAlbumSearchResult, _foreignKeysAlbumSearchResult, _indicesAlbumSearchResult);
        final androidx.room.util.TableInfo _existingAlbumSearchResult = androidx.room.util.TableInfo.read(_db, "album_search_result");
        if (!_infoAlbumSearchResult.equals(_existingAlbumSearchResult)) {
          return new RoomOpenHelper.ValidationResult(false, "album_search_result(com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity).\n"
                  + " Expected:\n" + _infoAlbumSearchResult + "\n"
                  + " Found:\n" + _existingAlbumSearchResult);
        }
        // photo_filter's two data columns are expected nullable, so a NOT NULL on either in the
        // file would fail.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPhotoFilter = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
        _columnsPhotoFilter.put("filter_autoid", new androidx.room.util.TableInfo.Column("filter_autoid", "INTEGER", true, 1, null, 1));
        _columnsPhotoFilter.put("is_uploaded", new androidx.room.util.TableInfo.Column("is_uploaded", "INTEGER", false, 0, null, 1));
        _columnsPhotoFilter.put("media_type", new androidx.room.util.TableInfo.Column("media_type", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysPhotoFilter = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPhotoFilter = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoPhotoFilter = new androidx.room.util.TableInfo("photo_filter", _columnsPhotoFilter, _foreignKeysPhotoFilter, _indicesPhotoFilter);
        final androidx.room.util.TableInfo _existingPhotoFilter = androidx.room.util.TableInfo.read(_db, "photo_filter");
        if (!_infoPhotoFilter.equals(_existingPhotoFilter)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_filter(com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity).\n"
                  + " Expected:\n" + _infoPhotoFilter + "\n"
                  + " Found:\n" + _existingPhotoFilter);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsDeletedPhoto = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsDeletedPhoto.put("local_path", new androidx.room.util.TableInfo.Column("local_path", "TEXT", true, 1, null, 1));
        _columnsDeletedPhoto.put("file_name", new androidx.room.util.TableInfo.Column("file_name", "TEXT", true, 0, null, 1));
        _columnsDeletedPhoto.put("file_size", new androidx.room.util.TableInfo.Column("file_size", "INTEGER", true, 0, null, 1));
        _columnsDeletedPhoto.put("backend_id", new androidx.room.util.TableInfo.Column("backend_id", "TEXT", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysDeletedPhoto = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesDeletedPhoto = new HashSet<androidx.room.util.TableInfo.Index>(1);
        // The column list is ordered, so an index on the same three columns in a different order
        // counts as different.
        _indicesDeletedPhoto.add(new androidx.room.util.TableInfo.Index("index_mgr_34_35_deleted_photo_local_path_file_name_file_size", false, Arrays.asList("local_path", "file_name", "file_size")));
        // The table name here differs from the entity class named in the message below, so search
        // for the table name when changing this entity.
        final androidx.room.util.TableInfo _infoDeletedPhoto = new androidx.room.util.TableInfo("mgr_34_35_deleted_photo", _columnsDeletedPhoto, _foreignKeysDeletedPhoto, _indicesDeletedPhoto);
        final androidx.room.util.TableInfo _existingDeletedPhoto = androidx.room.util.TableInfo.read(_db, "mgr_34_35_deleted_photo");
        if (!_infoDeletedPhoto.equals(_existingDeletedPhoto)) {
          return new RoomOpenHelper.ValidationResult(false, "mgr_34_35_deleted_photo(com.evsatro.cloudikephotos.core.data.migration.m_34_35.DeletedPhoto_Mgr_34_35).\n"
                  + " Expected:\n" + _infoDeletedPhoto + "\n"
                  + " Found:\n" + _existingDeletedPhoto);
        }
        // Reached only when all thirteen tables matched, which lets RoomOpenHelper finish opening.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // No work is done after migrations; the validation that follows them is done in
      // onValidateSchema.
      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
      }
    }, "3dadee6fff38b6219f673ae31c95074c", "f08be258c0ffcbfcf46a1497ea165928");
    // The file name comes from the Room configuration; a null name gives an in-memory database in
    // SupportSQLiteOpenHelper.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    // The factory from the configuration builds the actual helper, with the RoomOpenHelper above
    // installed as its callback.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema declares no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only tables named here produce change notifications, so a new table left out of this list
    // would never refresh observers of its queries.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "photo_master","photo_attr","local_file","upload","bucket","album","photo_to_album","family","family_member","photo_search_result","album_search_result","photo_filter","mgr_34_35_deleted_photo");
  }

  /**
   * Tells Room, for each DAO type, which type converter classes that DAO needs, so Room can check
   * they were supplied when the database is built; the map has ten entries keyed by DAO interface.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PhotoMasterDao.class, PhotoMasterDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PhotoUploadDao.class, PhotoDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteDao.class, BucketDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AlbumDao.class, AlbumDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PhotoCacheDao.class, PhotoToAlbumDao.getRequiredConverters());
    _typeConvertersMap.put(FamilyDao.class, FamilyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PhotoDao.class, SearchResultDao.getRequiredConverters());
    _typeConvertersMap.put(CleanerDataSource.class, LocalPhotoDao.getRequiredConverters());
    _typeConvertersMap.put(DeletedPhotoDao.class, DeletedPhotoDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(BaseDao.class, SearchResultDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless main-thread queries were allowed in
    // the builder.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All thirteen DELETEs share one transaction, so either every table is emptied or, on an
      // exception, none is.
      super.beginTransaction();
      // DELETE does not reset the AUTOINCREMENT counters kept by SQLite, so rows inserted later
      // keep counting up from the old maximum ids.
      _db.execSQL("DELETE FROM `photo_master`");
      _db.execSQL("DELETE FROM `photo_attr`");
      _db.execSQL("DELETE FROM `local_file`");
      _db.execSQL("DELETE FROM `upload`");
      _db.execSQL("DELETE FROM `bucket`");
      _db.execSQL("DELETE FROM `album`");
      _db.execSQL("DELETE FROM `photo_to_album`");
      _db.execSQL("DELETE FROM `family`");
      _db.execSQL("DELETE FROM `family_member`");
      _db.execSQL("DELETE FROM `photo_search_result`");
      _db.execSQL("DELETE FROM `album_search_result`");
      _db.execSQL("DELETE FROM `photo_filter`");
      _db.execSQL("DELETE FROM `mgr_34_35_deleted_photo`");
      // Without this mark, endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded, so the transaction is always closed before
      // cleanup.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file; the cursor is closed at
      // once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when this call is nested in an outer
      // transaction the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Returns the one PhotoMasterDaoImpl for this database, created on first use.
   */
  @Override
  public PhotoMasterDao photoMasterDao() {
    // Fast path: once the field is set, the getter returns without taking the lock.
    if (photoMasterDao != null) {
      return photoMasterDao;
    } else {
      // All nine getters lock the same database object, so the first call of one getter can wait
      // on the first call of another.
      synchronized(this) {
        // Checked again under the lock so that two threads racing past the fast path still create
        // only one instance.
        if(photoMasterDao == null) {
          photoMasterDao = new PhotoMasterDaoImpl(this);
        }
        return photoMasterDao;
      }
    }
  }

  /**
   * Returns the PhotoDaoImpl held in photoAttrDao, built on the first call with the same check,
   * lock and recheck as photoMasterDao().
   */
  @Override
  public PhotoUploadDao uploadDao() {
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
   * Returns the BucketDaoImpl held in localFileDao, created once under the shared lock and read
   * without it afterwards.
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
   * Returns the AlbumDaoImpl held in uploadDao, created once under the shared lock.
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
   * Returns the PhotoToAlbumDao held in bucketDao, created once under the shared lock.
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
   * Returns the FamilyDaoImpl held in albumDao, created once under the shared lock.
   */
  @Override
  public FamilyDao familyDao() {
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
   * Returns the SearchResultDao held in familyDao, created once under the shared lock.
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
   * Returns the LocalPhotoDao held in searchDao, created once under the shared lock.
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
   * Returns the one DeletedPhotoDaoImpl, kept in deletedPhotoDao and created on first call under the
   * shared lock.
   */
  @Override
  public DeletedPhotoDao mediaStoreDao() {
    // The volatile read lets callers skip the lock once the instance exists.
    if (deletedPhotoDao != null) {
      return deletedPhotoDao;
    } else {
      synchronized(this) {
        if(deletedPhotoDao == null) {
          deletedPhotoDao = new DeletedPhotoDaoImpl(this);
        }
        return deletedPhotoDao;
      }
    }
  }
}
