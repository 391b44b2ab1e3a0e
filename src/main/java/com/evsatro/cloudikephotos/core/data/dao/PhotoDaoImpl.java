/*
 * Stores and reads photo upload state in a Room database across four tables, photo_master,
 * photo_attr, upload and local_file, converting each row to and from its entity class field by
 * field. Writes go through insertion, deletion and update adapters or shared prepared statements
 * built once in the constructor. Each write runs in its own transaction, which commits only when
 * setTransactionSuccessful is reached before endTransaction. Reads take a pooled RoomSQLiteQuery,
 * bind the arguments, map the first row or every row of the cursor, and release both cursor and
 * query in finally. The batch lookups join photo_master to photo_attr through attr_id_p and to
 * upload through photo_id, and two methods return RxJava Observables that re-run their query after
 * the watched tables change.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.composite.PhotoWithAttrAndUploadDto;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Suppresses unchecked and deprecation warnings for the whole class. The class supplies the SQL
 * behind PhotoUploadDao's abstract methods: every method except the constructor and
 * getRequiredConverters is an override, so the contract is declared in the parent and only the SQL
 * and mapping live here. No method keeps state between calls apart from the adapters and
 * statements created in the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PhotoDaoImpl extends PhotoUploadDao {
  // Database that every adapter, shared statement and query in this class runs against. Write
  // methods call beginTransaction, setTransactionSuccessful and endTransaction on it, and reads
  // pass it to DBUtil.query. It is final and set once, so every adapter built in the constructor
  // stays tied to this same database for the object's lifetime.
  private final RoomDatabase __db;

  // Inserts one photo_master row per insertMaster call; its statement skips a row that breaks a
  // constraint instead of failing, so callers have to check the returned id.
  private final androidx.room.EntityInsertionAdapter<PhotoMasterEntity> __insertionAdapterOfPhotoMasterEntity;

  // Inserts photo_attr rows for insertAttr, with the same zero-means-new-key and
  // ignore-on-conflict rules as the photo_master adapter.
  private final androidx.room.EntityInsertionAdapter<PhotoAttrEntity> __insertionAdapterOfPhotoAttrEntity;

  // Inserts upload rows for insertSession; a conflicting row is skipped and the stored one stays
  // as it was.
  private final androidx.room.EntityInsertionAdapter<UploadEntity> __insertionAdapterOfUploadEntity;

  // Deletes a photo_master row by photo_autoid alone; replaceMaster is its only caller, and every
  // other field of the passed entity is ignored.
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __deletionAdapterOfPhotoMasterEntity;

  // Deletes a photo_attr row by attr_autoid; replaceAttr is its only caller.
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoAttrEntity> __deletionAdapterOfPhotoAttrEntity;

  // Deletes a local_file row by file_autoid; updateExtra is its only caller.
  private final androidx.room.EntityDeletionOrUpdateAdapter<LocalFileEntity> __deletionAdapterOfLocalFileEntity;

  // Rewrites every column of the photo_master row matched by photo_autoid; updateMaster returns
  // how many rows it changed.
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __updateAdapterOfPhotoMasterEntity;

  // Rewrites every column of the upload row matched by upload_autoid, for updateSession.
  private final androidx.room.EntityDeletionOrUpdateAdapter<UploadEntity> __updateAdapterOfUploadEntity;

  // Rewrites every column of the photo_attr row matched by attr_autoid, for updateAttr, which
  // returns the changed-row count.
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoAttrEntity> __updateAdapterOfPhotoAttrEntity;

  // Rewrites every local_file column of the row with the entity's file_autoid; countExtra runs it
  // and returns the changed-row count.
  private final androidx.room.EntityDeletionOrUpdateAdapter<LocalFileEntity> __updateAdapterOfLocalFileEntity;

  // Shared statement that deletes upload rows by photo_id; deleteById acquires and releases it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLocalFilesByAttrId;

  // Shared statement that sets photo_master.upload_status for one photo_autoid, used by
  // updateBackendId.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBackendId;

  // Shared statement that stores retry_count and next_retry_at for one upload_autoid, used by
  // updateProgress.
  private final SharedSQLiteStatement __preparedStmtOfUpdateProgress;

  private final SharedSQLiteStatement __preparedStmtOfSetProgress;

  // Shared statement that moves local_file rows from one attr_id_f to another, used by
  // updateOffset.
  private final SharedSQLiteStatement __preparedStmtOfUpdateOffset;

  // Shared statement run by resetRetry that copies one chosen local_file's key, path and local id
  // into the three file columns of its photo_attr row.
  private final SharedSQLiteStatement __preparedStmtOfResetRetry;

  private final SharedSQLiteStatement __preparedStmtOfResetPermanentErrors;

  // Builds every adapter and shared statement up front against the given database. A
  // SharedSQLiteStatement only holds its SQL at this point; Room compiles it the first time
  // acquire is called and returns that same compiled statement on later calls while no other
  // caller holds it. Creating the object therefore runs no SQL, and the first call of each write
  // method pays the compile cost.
  public PhotoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Each adapter pairs the SQL returned by createQuery with a bind method that fills the
    // placeholders from one entity; Room calls bind once for every entity passed to insert or
    // handle.
    this.__insertionAdapterOfPhotoMasterEntity = new androidx.room.EntityInsertionAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // Insert for photo_master with eighteen placeholders in column order. nullif(?, 0) sends
        // an autoId of 0 as NULL, so SQLite picks a fresh auto-assigned key for an entity that was
        // never stored, while a non-zero autoId is written as given. OR IGNORE turns a constraint
        // clash into a skipped row: inserting autoId 0 might yield key 42, and inserting autoId 42
        // again inserts nothing, so insertAndReturnId reports -1.
        return "INSERT OR IGNORE INTO `photo_master` (`photo_autoid`,`attr_id_p`,`backend_id`,`user_id`,`created_at`,`updated_at`,`deleted_at`,`created_orig_at`,`description`,`preview_url`,`small_url`,`middle_url`,`client_created_at`,`client_modified_at`,`backend_is_exist`,`backend_trash_is_exist`,`upload_status`,`is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PhotoMasterEntity value) {
        // Placeholder positions must match the column list in createQuery exactly; a shifted index
        // could put values in the wrong columns with no error, because SQLite columns accept most
        // value types.
        stmt.bindLong(1, value.getAutoId());
        stmt.bindLong(2, value.getAttrId());
        // Nullable reference fields are bound as SQL NULL when absent; binding a null String
        // through bindString throws on Android, so each nullable getter is checked before binding.
        if (value.getBackendId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBackendId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getUserId());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getCreatedAt());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getUpdatedAt());
        }
        if (value.getDeletedAt() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getDeletedAt());
        }
        // created_orig_at is a primitive with no null branch, so every row inserted here has a
        // value there; getFilteredBatch and getBatch sort by it, newest first.
        stmt.bindLong(8, value.getCreatedOrigAt());
        if (value.getDescription() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDescription());
        }
        if (value.getPreviewUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPreviewUrl());
        }
        if (value.getThumbSmallUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getThumbSmallUrl());
        }
        if (value.getThumbMiddleUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getThumbMiddleUrl());
        }
        if (value.getClientCreatedAt() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getClientCreatedAt());
        }
        if (value.getClientModifiedAt() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getClientModifiedAt());
        }
        // Booleans are stored as 1 or 0; the readers turn them back with != 0, so any non-zero
        // value found in the column counts as true.
        final int _tmp;
        _tmp = value.getBackendIsExist() ? 1 : 0;
        stmt.bindLong(15, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getBackendTrashIsExist() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        // upload_status is plain text. getAll, countByBackendIds and the batch lookups compare it
        // with exact strings such as 'UPLOADING' and 'PENDING', so a differently spelled value
        // written here is not picked up by any of them.
        if (value.getUploadStatus() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUploadStatus());
        }
        final int _tmp_2;
        _tmp_2 = value.isDeleted() ? 1 : 0;
        stmt.bindLong(18, _tmp_2);
      }
    };
    // Same pattern as the photo_master adapter, applied to photo_attr.
    this.__insertionAdapterOfPhotoAttrEntity = new androidx.room.EntityInsertionAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        // Insert for photo_attr with thirteen placeholders; as with photo_master, an autoId of 0
        // lets SQLite assign attr_autoid, and a conflict leaves the table unchanged while
        // insertAttr reports -1.
        return "INSERT OR IGNORE INTO `photo_attr` (`attr_autoid`,`file_id`,`file_path`,`file_local_id`,`media_type`,`mime_type`,`width`,`height`,`longitude`,`latitude`,`size`,`checksum`,`is_bucket_enabled_a`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PhotoAttrEntity value) {
        stmt.bindLong(1, value.getAutoId());
        // file_id is bound as a plain long, so every inserted attribute row has some file_id;
        // resetRetry later overwrites it with the file_autoid of the preferred local file.
        stmt.bindLong(2, value.getFileId());
        if (value.getFilePath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFilePath());
        }
        if (value.getFileLocalId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getFileLocalId());
        }
        if (value.getMediaType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMediaType());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMimeType());
        }
        // Width, height, the coordinates and size are primitives with no null branch and are
        // written exactly as held; size is later compared with a caller's limit in
        // getFilteredBatch and getBatch.
        stmt.bindLong(7, value.getWidth());
        stmt.bindLong(8, value.getHeight());
        stmt.bindDouble(9, value.getLongitude());
        stmt.bindDouble(10, value.getLatitude());
        stmt.bindLong(11, value.getSize());
        if (value.getChecksum() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getChecksum());
        }
        // is_bucket_enabled_a is stored as 1 or 0; getFilteredBatch and countByBackendIds only
        // keep rows where it is non-zero.
        final int _tmp;
        _tmp = value.isBucketEnabled() ? 1 : 0;
        stmt.bindLong(13, _tmp);
      }
    };
    this.__insertionAdapterOfUploadEntity = new androidx.room.EntityInsertionAdapter<UploadEntity>(__db) {
      @Override
      public String createQuery() {
        // Insert for upload rows. photo_id links the row to photo_master.photo_autoid, which is
        // how the join queries, getSessionByPhoto and deleteById find it. An autoId of 0 means a
        // new key, and a conflict makes insertSession report -1.
        return "INSERT OR IGNORE INTO `upload` (`upload_autoid`,`photo_id`,`operation_id`,`proxy_upload_id`,`is_forced`,`retry_count`,`next_retry_at`,`progress`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, UploadEntity value) {
        stmt.bindLong(1, value.getAutoId());
        stmt.bindLong(2, value.getPhotoId());
        if (value.getOperationId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOperationId());
        }
        if (value.getProxyUploadId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProxyUploadId());
        }
        // is_forced as 1 or 0; getBatch and observeByIds only return photos whose upload row holds
        // exactly 1 here.
        final int _tmp;
        _tmp = value.isForced() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // retry_count and next_retry_at are primitives written on every insert, so a new session
        // starts with whatever schedule the entity carries; the batch queries order by
        // next_retry_at ascending.
        stmt.bindLong(6, value.getRetryCount());
        stmt.bindLong(7, value.getNextRetryAt());
        // progress is a float widened to double for binding; the readers use getFloat, which
        // narrows it back to float precision.
        stmt.bindDouble(8, value.getProgress());
      }
    };
    // EntityDeletionOrUpdateAdapter.handle binds one entity, runs the statement and returns how
    // many rows it affected; the delete callers here discard that count.
    this.__deletionAdapterOfPhotoMasterEntity = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so deleting with a stale copy of an entity still removes the
        // current row with that photo_autoid; a key with no row deletes nothing and raises no
        // error.
        return "DELETE FROM `photo_master` WHERE `photo_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PhotoMasterEntity value) {
        stmt.bindLong(1, value.getAutoId());
      }
    };
    this.__deletionAdapterOfPhotoAttrEntity = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletes by attr_autoid only; the other fields of the passed entity have no effect.
        return "DELETE FROM `photo_attr` WHERE `attr_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PhotoAttrEntity value) {
        stmt.bindLong(1, value.getAutoId());
      }
    };
    this.__deletionAdapterOfLocalFileEntity = new androidx.room.EntityDeletionOrUpdateAdapter<LocalFileEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletes one local_file row by its file_autoid. getRetryCount counts local_file rows per
        // attr_id_f, so after this delete that count for the row's attribute is one lower.
        return "DELETE FROM `local_file` WHERE `file_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, LocalFileEntity value) {
        stmt.bindLong(1, value.getAutoId());
      }
    };
    this.__updateAdapterOfPhotoMasterEntity = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // Full-row update for photo_master: all eighteen columns are set from the entity, and the
        // WHERE clause uses the same autoId, so the key stays unchanged. OR REPLACE alters
        // conflict handling: if the new values clash with a unique constraint held by another row,
        // SQLite deletes that other row and applies this update instead of failing. A key with no
        // matching row changes nothing and the count is 0.
        return "UPDATE OR REPLACE `photo_master` SET `photo_autoid` = ?,`attr_id_p` = ?,`backend_id` = ?,`user_id` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ?,`created_orig_at` = ?,`description` = ?,`preview_url` = ?,`small_url` = ?,`middle_url` = ?,`client_created_at` = ?,`client_modified_at` = ?,`backend_is_exist` = ?,`backend_trash_is_exist` = ?,`upload_status` = ?,`is_deleted` = ? WHERE `photo_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PhotoMasterEntity value) {
        // Positions 1 to 18 follow the same column order as the insert adapter; only position 19,
        // the WHERE key, is added.
        stmt.bindLong(1, value.getAutoId());
        stmt.bindLong(2, value.getAttrId());
        if (value.getBackendId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBackendId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getUserId());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getCreatedAt());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getUpdatedAt());
        }
        if (value.getDeletedAt() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getDeletedAt());
        }
        stmt.bindLong(8, value.getCreatedOrigAt());
        if (value.getDescription() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDescription());
        }
        if (value.getPreviewUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPreviewUrl());
        }
        if (value.getThumbSmallUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getThumbSmallUrl());
        }
        if (value.getThumbMiddleUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getThumbMiddleUrl());
        }
        if (value.getClientCreatedAt() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getClientCreatedAt());
        }
        if (value.getClientModifiedAt() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getClientModifiedAt());
        }
        final int _tmp;
        _tmp = value.getBackendIsExist() ? 1 : 0;
        stmt.bindLong(15, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getBackendTrashIsExist() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        if (value.getUploadStatus() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUploadStatus());
        }
        final int _tmp_2;
        _tmp_2 = value.isDeleted() ? 1 : 0;
        stmt.bindLong(18, _tmp_2);
        // Bound last because placeholders are numbered in the order they appear in the SQL, and
        // the WHERE key comes after all eighteen SET values.
        stmt.bindLong(19, value.getAutoId());
      }
    };
    this.__updateAdapterOfUploadEntity = new androidx.room.EntityDeletionOrUpdateAdapter<UploadEntity>(__db) {
      @Override
      public String createQuery() {
        // Full-row update for upload matched by upload_autoid. Every field, including retry_count,
        // next_retry_at and progress, is replaced, so a caller changing one field has to pass an
        // entity that still holds the current values of the others. A clash with another row's
        // unique constraint removes that other row.
        return "UPDATE OR REPLACE `upload` SET `upload_autoid` = ?,`photo_id` = ?,`operation_id` = ?,`proxy_upload_id` = ?,`is_forced` = ?,`retry_count` = ?,`next_retry_at` = ?,`progress` = ? WHERE `upload_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, UploadEntity value) {
        stmt.bindLong(1, value.getAutoId());
        stmt.bindLong(2, value.getPhotoId());
        if (value.getOperationId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOperationId());
        }
        if (value.getProxyUploadId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProxyUploadId());
        }
        final int _tmp;
        _tmp = value.isForced() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getRetryCount());
        stmt.bindLong(7, value.getNextRetryAt());
        stmt.bindDouble(8, value.getProgress());
        // The ninth placeholder selects the row by the same autoId that position 1 writes back
        // into upload_autoid.
        stmt.bindLong(9, value.getAutoId());
      }
    };
    this.__updateAdapterOfPhotoAttrEntity = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        // Full-row update for photo_attr matched by attr_autoid, fourteen placeholders with the
        // key last. Unlike resetRetry, which only touches file_id, file_path and file_local_id,
        // this writes every column from the entity.
        return "UPDATE OR REPLACE `photo_attr` SET `attr_autoid` = ?,`file_id` = ?,`file_path` = ?,`file_local_id` = ?,`media_type` = ?,`mime_type` = ?,`width` = ?,`height` = ?,`longitude` = ?,`latitude` = ?,`size` = ?,`checksum` = ?,`is_bucket_enabled_a` = ? WHERE `attr_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PhotoAttrEntity value) {
        stmt.bindLong(1, value.getAutoId());
        stmt.bindLong(2, value.getFileId());
        if (value.getFilePath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFilePath());
        }
        if (value.getFileLocalId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getFileLocalId());
        }
        if (value.getMediaType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMediaType());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMimeType());
        }
        stmt.bindLong(7, value.getWidth());
        stmt.bindLong(8, value.getHeight());
        stmt.bindDouble(9, value.getLongitude());
        stmt.bindDouble(10, value.getLatitude());
        stmt.bindLong(11, value.getSize());
        if (value.getChecksum() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getChecksum());
        }
        final int _tmp;
        _tmp = value.isBucketEnabled() ? 1 : 0;
        stmt.bindLong(13, _tmp);
        // WHERE key; an entity whose autoId matches no row leaves the table unchanged, and
        // updateAttr then returns 0.
        stmt.bindLong(14, value.getAutoId());
      }
    };
    this.__updateAdapterOfLocalFileEntity = new androidx.room.EntityDeletionOrUpdateAdapter<LocalFileEntity>(__db) {
      @Override
      public String createQuery() {
        // Full-row update for local_file matched by file_autoid, setting all nine columns;
        // updateOffset by contrast changes only attr_id_f, and does so for every row of one
        // attribute.
        return "UPDATE OR REPLACE `local_file` SET `file_autoid` = ?,`attr_id_f` = ?,`local_id` = ?,`path` = ?,`bucket_id_f` = ?,`taken_at` = ?,`added_at` = ?,`modified_at` = ?,`is_bucket_enabled_f` = ? WHERE `file_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, LocalFileEntity value) {
        stmt.bindLong(1, value.getAutoId());
        stmt.bindLong(2, value.getAttrId());
        // local_id is a primitive, as are taken_at, added_at and modified_at below, so none of
        // them can be stored as NULL through this adapter.
        stmt.bindLong(3, value.getLocalId());
        if (value.getPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPath());
        }
        if (value.getBucketId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBucketId());
        }
        stmt.bindLong(6, value.getTakenAt());
        stmt.bindLong(7, value.getAddedAt());
        stmt.bindLong(8, value.getModifiedAt());
        final int _tmp;
        _tmp = value.isBucketEnabled() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        stmt.bindLong(10, value.getAutoId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches photo_id, not upload_autoid, so every upload row of the given photo goes in one
        // statement; a photo with no upload row deletes nothing.
        final String _query = "DELETE FROM upload WHERE photo_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLocalFilesByAttrId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_file WHERE attr_id_f = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackendId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only upload_status; every other photo_master column, backend_id included, keeps
        // its value. Binding NULL leaves the status NULL, and such a row then matches none of the
        // status comparisons in this class.
        final String _query = "\n"
                + "        UPDATE photo_master SET\n"
                + "            upload_status = ?\n"
                + "        WHERE photo_autoid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only the retry schedule of one upload row; progress and is_forced keep their
        // values.
        final String _query = "\n"
                + "        UPDATE upload SET\n"
                + "            retry_count = ?,\n"
                + "            next_retry_at = ?\n"
                + "        WHERE upload_autoid = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSetProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE upload SET\n"
                + "            progress = ?\n"
                + "        WHERE upload_autoid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOffset = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Re-points every local_file row from one attribute id to another in one statement; the
        // first placeholder takes the new id, the second the old one.
        final String _query = "UPDATE local_file SET attr_id_f = ? WHERE attr_id_f = ?";
        return _query;
      }
    };
    // Points a photo_attr row at its preferred local file: enabled buckets first, then the newest.
    this.__preparedStmtOfResetRetry = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // All five placeholders take the same attribute id. The three subqueries repeat the same
        // WHERE, ORDER BY and LIMIT 1, so they land on one local_file row and the copied key, path
        // and local id stay consistent; editing the ordering in only one would mix columns from
        // different files. The EXISTS guard skips attributes with no local files, which would
        // otherwise get NULL in all three columns. Example: files 7 (bucket off), 9 and 12 (bucket
        // on) give file 12.
        final String _query = "UPDATE photo_attr \n        SET\n            file_id = (SELECT file_autoid FROM local_file\n                       WHERE attr_id_f = ?\n                       ORDER BY local_file.is_bucket_enabled_f DESC,\n                                local_file.file_autoid DESC\n                                LIMIT 1),\n            file_path = (SELECT path FROM local_file\n                         WHERE attr_id_f = ?\n                         ORDER BY local_file.is_bucket_enabled_f DESC,\n                                  local_file.file_autoid DESC\n                                  LIMIT 1),\n            file_local_id = (SELECT local_id FROM local_file\n                             WHERE attr_id_f = ?\n                             ORDER BY local_file.is_bucket_enabled_f DESC,\n                                      local_file.file_autoid DESC\n                                      LIMIT 1)\n        WHERE\n            attr_autoid = ?\n            AND\n            EXISTS (SELECT file_autoid FROM local_file WHERE attr_id_f = ?)\n    ";
        return _query;
      }
    };
    this.__preparedStmtOfResetPermanentErrors = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE photo_master\n        SET upload_status = 'PENDING'\n        WHERE upload_status = 'PERMANENT_ERROR'\n    ";
        return _query;
      }
    };
  }

  // Returns the new photo_autoid, or -1 when OR IGNORE skipped the row. The insert runs in its own
  // transaction; when the caller already has one open, Android nests it, and nothing commits until
  // the outer transaction ends successfully.
  @Override
  public long insertMaster(PhotoMasterEntity entity) {
    // Fails fast when called from inside a Room suspending transaction, before any blocking
    // transaction is started here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPhotoMasterEntity.insertAndReturnId(entity);
      // Marking success before endTransaction is what makes the commit happen; if the adapter
      // throws, this step is skipped and endTransaction in finally rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the new attr_autoid, the value the join queries match against photo_master.attr_id_p,
  // or -1 when the row was ignored.
  @Override
  public long insertAttr(PhotoAttrEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPhotoAttrEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the new upload_autoid, or -1 when ignored. The session is found later by photo_id,
  // through getSessionByPhoto and the join queries, so the entity's photoId has to hold the owning
  // photo_autoid before this call.
  @Override
  public long insertSession(UploadEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfUploadEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the photo_master row with the entity's photo_autoid inside a transaction and writes
  // nothing back; whether a row existed is not reported to the caller.
  @Override
  public void replaceMaster(PhotoMasterEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhotoMasterEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the photo_attr row with the entity's attr_autoid; like replaceMaster it reports
  // nothing back.
  @Override
  public void replaceAttr(PhotoAttrEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhotoAttrEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the local_file row with the entity's file_autoid, so getRetryCount for that file's
  // attribute drops by one and a later resetRetry chooses among the files that remain.
  @Override
  public void updateExtra(LocalFileEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalFileEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of photo_master rows the full-row update changed: 1 when a row with the
  // entity's photo_autoid exists, 0 otherwise. The count is taken inside the transaction, and the
  // finally block commits before the value reaches the caller.
  @Override
  public int updateMaster(PhotoMasterEntity entity) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfPhotoMasterEntity.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Full-row update of one upload row by upload_autoid; unlike updateMaster it discards the
  // changed-row count, so the caller cannot tell when no row had that key.
  @Override
  public void updateSession(UploadEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUploadEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Full-row update of one photo_attr row; returns 1 when the key matched and 0 when it did not.
  @Override
  public int updateAttr(PhotoAttrEntity entity) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfPhotoAttrEntity.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the whole local_file entity over the row with its file_autoid and returns the
  // changed-row count, 1 or 0.
  @Override
  public int countExtra(LocalFileEntity entity) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfLocalFileEntity.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the parent's resetInterruptedUploads inside one transaction, so every write it makes
  // commits together or, if it throws, is rolled back together. The statements themselves live in
  // PhotoUploadDao; this override only adds the transaction around them.
  @Override
  public void resetInterruptedUploads() {
    __db.beginTransaction();
    try {
      super.resetInterruptedUploads();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the upload rows of the photo whose photo_autoid is given; the argument is bound to
  // photo_id, not to upload_autoid.
  @Override
  public void deleteById(long uploadId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts and released in
    // finally after endTransaction, so it goes back for reuse even when execution throws; every
    // shared-statement method below follows the same order.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    _stmt.bindLong(1, uploadId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Stores status in upload_status of the photo_master row whose photo_autoid is id; the id is
  // bound second because its placeholder sits in the WHERE clause after the SET value.
  @Override
  public void updateBackendId(long id, String status) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBackendId.acquire();
    if (status == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, status);
    }
    _stmt.bindLong(2, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBackendId.release(_stmt);
    }
  }

  // Writes retry into retry_count and nextRetryAt into next_retry_at of the upload row with
  // upload_autoid uploadId. The batch lookups sort by next_retry_at ascending, so a later time
  // moves the photo back in line: a row with 2000 comes after one with 1000.
  @Override
  public void updateProgress(long uploadId, int retry, long nextRetryAt) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgress.acquire();
    _stmt.bindLong(1, retry);
    _stmt.bindLong(2, nextRetryAt);
    _stmt.bindLong(3, uploadId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateProgress.release(_stmt);
    }
  }

  // Moves every local_file row of attribute currentAttrId to newAttrId. With currentAttrId 5 and
  // newAttrId 8, all rows with attr_id_f 5 become 8, getRetryCount(5) then returns 0, and
  // getRetryCount(8) grows by the number of rows moved. No photo_attr row is changed by this
  // statement.
  @Override
  public void updateOffset(long currentAttrId, long newAttrId) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOffset.acquire();
    _stmt.bindLong(1, newAttrId);
    _stmt.bindLong(2, currentAttrId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOffset.release(_stmt);
    }
  }

  // Binds attrId to all five placeholders: the three subquery filters, the WHERE key and the
  // EXISTS check. They have to be the same id, otherwise the chosen file could belong to a
  // different attribute than the row being updated.
  @Override
  public void resetRetry(long attrId) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfResetRetry.acquire();
    _stmt.bindLong(1, attrId);
    _stmt.bindLong(2, attrId);
    _stmt.bindLong(3, attrId);
    _stmt.bindLong(4, attrId);
    _stmt.bindLong(5, attrId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the changed-row count, which is dropped here; it is 0 both
      // when attrId has no photo_attr row and when it has no local files.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetRetry.release(_stmt);
    }
  }

  // Reads one local_file row; the attrId argument is compared with file_autoid, the local_file
  // key, while getExtraByPhoto is the lookup by attr_id_f. Returns null when no row matches.
  @Override
  public LocalFileEntity getExtra(long attrId) {
    final String _sql = "SELECT * FROM local_file WHERE file_autoid = ?";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for one argument; release in
    // finally returns it to the pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final LocalFileEntity _result;
    // Runs the query on the calling thread and returns a cursor; no cancellation signal is passed,
    // so the read cannot be cancelled once it starts.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before reading; getColumnIndexOrThrow throws
      // when a column is absent, so a renamed column shows up as an exception here rather than as
      // wrong data.
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_autoid");
      final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_f");
      final int _cursorIndexOfLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfBucketId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id_f");
      final int _cursorIndexOfTakenAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "taken_at");
      final int _cursorIndexOfAddedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "added_at");
      final int _cursorIndexOfModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
      final int _cursorIndexOfIsBucketEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      // Only the first row is read; file_autoid is the key the delete and update adapters match
      // on, so the query finds at most one row.
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final long _tmpLocalId;
        _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
        final String _tmpPath;
        // path and bucket_id_f may hold NULL and map to Java null; the primitive columns are read
        // directly with no null check.
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpBucketId;
        if (_cursor.isNull(_cursorIndexOfBucketId)) {
          _tmpBucketId = null;
        } else {
          _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
        }
        final long _tmpTakenAt;
        _tmpTakenAt = _cursor.getLong(_cursorIndexOfTakenAt);
        final long _tmpAddedAt;
        _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
        final long _tmpModifiedAt;
        _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
        final boolean _tmpIsBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
        _tmpIsBucketEnabled = _tmp != 0;
        _result = new LocalFileEntity(_tmpAutoId,_tmpAttrId,_tmpLocalId,_tmpPath,_tmpBucketId,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpIsBucketEnabled);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads one photo_master row by its photo_autoid, or null when no such row exists.
  @Override
  public PhotoMasterEntity getMasterById(long id) {
    final String _sql = "SELECT * FROM photo_master WHERE photo_autoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final PhotoMasterEntity _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // This eighteen-column mapping is repeated in getMasterByBackendId, getMasterByLocalId, both
      // batch lookups, getAll and observeByIds; each copy passes the values to the
      // PhotoMasterEntity constructor in the same positional order.
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final Long _tmpUserId;
        // user_id and the timestamp columns use boxed Long so a NULL column stays null instead of
        // turning into a number.
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final Long _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final Long _tmpDeletedAt;
        if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null;
        } else {
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final String _tmpThumbSmallUrl;
        if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
          _tmpThumbSmallUrl = null;
        } else {
          _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
        }
        final String _tmpThumbMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
          _tmpThumbMiddleUrl = null;
        } else {
          _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
        }
        final Long _tmpClientCreatedAt;
        if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
          _tmpClientCreatedAt = null;
        } else {
          _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
        }
        final Long _tmpClientModifiedAt;
        if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
          _tmpClientModifiedAt = null;
        } else {
          _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
        }
        final boolean _tmpBackendExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendExist);
        _tmpBackendExist = _tmp != 0;
        final boolean _tmpBackendTrashExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashExist);
        _tmpBackendTrashExist = _tmp_1 != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_2 != 0;
        // Arguments are positional; they must follow PhotoMasterEntity's constructor order, since
        // swapping two Long timestamps would still compile and store the values in the wrong
        // fields.
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendExist,_tmpBackendTrashExist,_tmpUploadStatus,_tmpIsDeleted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds the photo_master row with the given backend_id. A null argument binds NULL, and
  // backend_id = NULL is never true in SQL, so a null argument always returns null. If several
  // rows share a backend_id, only the first one SQLite returns is mapped.
  @Override
  public PhotoMasterEntity getMasterByBackendId(String backendId) {
    final String _sql = "SELECT * FROM photo_master WHERE backend_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (backendId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, backendId);
    }
    __db.assertNotSuspendingTransaction();
    final PhotoMasterEntity _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final Long _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final Long _tmpDeletedAt;
        if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null;
        } else {
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final String _tmpThumbSmallUrl;
        if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
          _tmpThumbSmallUrl = null;
        } else {
          _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
        }
        final String _tmpThumbMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
          _tmpThumbMiddleUrl = null;
        } else {
          _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
        }
        final Long _tmpClientCreatedAt;
        if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
          _tmpClientCreatedAt = null;
        } else {
          _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
        }
        final Long _tmpClientModifiedAt;
        if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
          _tmpClientModifiedAt = null;
        } else {
          _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
        }
        final boolean _tmpBackendExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendExist);
        _tmpBackendExist = _tmp != 0;
        final boolean _tmpBackendTrashExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashExist);
        _tmpBackendTrashExist = _tmp_1 != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_2 != 0;
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendExist,_tmpBackendTrashExist,_tmpUploadStatus,_tmpIsDeleted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds a photo_master row whose attr_id_p equals the localId argument. When several photos
  // reference the same attribute, the case getState counts, only the first row returned is mapped,
  // and the query sets no order for choosing it.
  @Override
  public PhotoMasterEntity getMasterByLocalId(long localId) {
    final String _sql = "SELECT * FROM photo_master WHERE attr_id_p = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localId);
    __db.assertNotSuspendingTransaction();
    final PhotoMasterEntity _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final Long _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final Long _tmpDeletedAt;
        if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null;
        } else {
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final String _tmpThumbSmallUrl;
        if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
          _tmpThumbSmallUrl = null;
        } else {
          _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
        }
        final String _tmpThumbMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
          _tmpThumbMiddleUrl = null;
        } else {
          _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
        }
        final Long _tmpClientCreatedAt;
        if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
          _tmpClientCreatedAt = null;
        } else {
          _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
        }
        final Long _tmpClientModifiedAt;
        if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
          _tmpClientModifiedAt = null;
        } else {
          _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
        }
        final boolean _tmpBackendExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendExist);
        _tmpBackendExist = _tmp != 0;
        final boolean _tmpBackendTrashExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashExist);
        _tmpBackendTrashExist = _tmp_1 != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_2 != 0;
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendExist,_tmpBackendTrashExist,_tmpUploadStatus,_tmpIsDeleted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads one photo_attr row by attr_autoid, or null when absent.
  @Override
  public PhotoAttrEntity getAttrById(long id) {
    final String _sql = "SELECT * FROM photo_attr WHERE attr_autoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final PhotoAttrEntity _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfFileId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
      final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfIsBucketEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        // file_local_id is nullable and read into a boxed Long; the photo_attr insert binds NULL
        // there when the entity has no value.
        final Long _tmpFileLocalId;
        if (_cursor.isNull(_cursorIndexOfFileLocalId)) {
          _tmpFileLocalId = null;
        } else {
          _tmpFileLocalId = _cursor.getLong(_cursorIndexOfFileLocalId);
        }
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final boolean _tmpIsBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
        _tmpIsBucketEnabled = _tmp != 0;
        _result = new PhotoAttrEntity(_tmpAutoId,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up a photo_attr row by its checksum column. A null argument matches nothing and returns
  // null. With duplicate checksums only the first row returned is mapped, so the caller gets one
  // of the matches rather than all of them.
  @Override
  public PhotoAttrEntity getAttrByBackendId(String checksum) {
    final String _sql = "SELECT * FROM photo_attr WHERE checksum = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (checksum == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, checksum);
    }
    __db.assertNotSuspendingTransaction();
    final PhotoAttrEntity _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfFileId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
      final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfIsBucketEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final Long _tmpFileLocalId;
        if (_cursor.isNull(_cursorIndexOfFileLocalId)) {
          _tmpFileLocalId = null;
        } else {
          _tmpFileLocalId = _cursor.getLong(_cursorIndexOfFileLocalId);
        }
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final boolean _tmpIsBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
        _tmpIsBucketEnabled = _tmp != 0;
        _result = new PhotoAttrEntity(_tmpAutoId,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads one upload row by upload_autoid, or null when it does not exist.
  @Override
  public UploadEntity getSession(long id) {
    final String _sql = "SELECT * FROM upload WHERE upload_autoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final UploadEntity _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfOperationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpPhotoId;
        _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
        final String _tmpOperationId;
        if (_cursor.isNull(_cursorIndexOfOperationId)) {
          _tmpOperationId = null;
        } else {
          _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        }
        final String _tmpProxyUploadId;
        if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
          _tmpProxyUploadId = null;
        } else {
          _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
        }
        final boolean _tmpIsForced;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsForced);
        _tmpIsForced = _tmp != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final float _tmpProgress;
        // progress comes back through getFloat, so the double written by the adapters is narrowed
        // to float precision.
        _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
        _result = new UploadEntity(_tmpAutoId,_tmpPhotoId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads the upload row whose photo_id matches; if a photo has several upload rows, only the
  // first one SQLite returns is mapped.
  @Override
  public UploadEntity getSessionByPhoto(long id) {
    final String _sql = "SELECT * FROM upload WHERE photo_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final UploadEntity _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfOperationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpPhotoId;
        _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
        final String _tmpOperationId;
        if (_cursor.isNull(_cursorIndexOfOperationId)) {
          _tmpOperationId = null;
        } else {
          _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        }
        final String _tmpProxyUploadId;
        if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
          _tmpProxyUploadId = null;
        } else {
          _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
        }
        final boolean _tmpIsForced;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsForced);
        _tmpIsForced = _tmp != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final float _tmpProgress;
        _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
        _result = new UploadEntity(_tmpAutoId,_tmpPhotoId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first photo eligible for upload, joined with its attribute and upload rows, or
  // null when none qualifies. The SQL is built at call time because the media-type IN list needs
  // one placeholder per element of mediaTypes.
  @Override
  public PhotoWithAttrAndUploadDto getFilteredBatch(String uploadStatus,
      List<String> mediaTypes, long autoUploadMaxSize) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT photo_master.*, photo_attr.*, upload.*");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM photo_master");
    _stringBuilder.append("\n");
    // The LEFT JOIN still keeps photos without an attribute row at this stage, but the WHERE
    // clause tests photo_attr columns, and their NULLs fail those tests, so only photos that have
    // an attribute row remain.
    _stringBuilder.append("            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid");
    _stringBuilder.append("\n");
    _stringBuilder.append("            LEFT JOIN upload ON photo_master.photo_autoid = upload.photo_id");
    _stringBuilder.append("\n");
    // Status is matched by equality with the bound argument; a null uploadStatus binds NULL, and
    // then no row matches.
    _stringBuilder.append("        WHERE photo_master.upload_status = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND photo_attr.media_type IN (");
    // One placeholder per media type. An empty list produces IN (), which SQLite treats as
    // matching nothing, so the method returns null.
    final int _inputSize = mediaTypes.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // Rows flagged deleted are left out; countAll uses the same test.
    _stringBuilder.append("            AND photo_master.is_deleted = 0");
    _stringBuilder.append("\n");
    // Filters on the attribute's own bucket flag, which countByBackendIds tests as well.
    _stringBuilder.append("            AND photo_attr.is_bucket_enabled_a != 0");
    _stringBuilder.append("\n");
    // Strict less-than: with autoUploadMaxSize 100, a size of 99 qualifies and a size of 100 does
    // not.
    _stringBuilder.append("            AND photo_attr.size < ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY");
    _stringBuilder.append("\n");
    // Sessions due soonest come first. Photos without an upload row have NULL here, and SQLite
    // sorts NULL before any number in ascending order, so those come before every scheduled one.
    // Ties fall back to created_orig_at, newest first.
    _stringBuilder.append("            upload.next_retry_at ASC,");
    _stringBuilder.append("\n");
    _stringBuilder.append("            photo_master.created_orig_at DESC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // The argument count is the status, one per media type, then the size limit. With two media
    // types it is 4: the status at 1, the types at 2 and 3, the limit at 4.
    final int _argCount = 1 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (uploadStatus == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uploadStatus);
    }
    // Media types start right after the status; the loop advances the index once per element,
    // including null elements, which bind NULL and match nothing.
    _argIndex = 2;
    for (String _item : mediaTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Recomputed from the list size instead of taken from the loop; both give 1 + n + 1, the last
    // placeholder.
    _argIndex = 1 + _inputSize + 1;
    _statement.bindLong(_argIndex, autoUploadMaxSize);
    __db.assertNotSuspendingTransaction();
    final PhotoWithAttrAndUploadDto _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column names are distinct across the three joined tables, so looking each one up by name
      // in the joined cursor finds the right table's value.
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfAutoId_1 = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfFileId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
      final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfIsBucketEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final int _cursorIndexOfAutoId_2 = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfOperationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      // Only the first row is mapped even though the query can return many; with the ORDER BY this
      // makes the result the single highest-priority candidate.
      if (_cursor.moveToFirst()) {
        final PhotoMasterEntity entity;
        // A table's entity is built only when at least one of its columns is non-NULL; all NULLs
        // mean the LEFT JOIN found no row for that table, and that part of the result is left
        // null.
        if (! (_cursor.isNull(_cursorIndexOfAutoId) && _cursor.isNull(_cursorIndexOfAttrId) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfThumbSmallUrl) && _cursor.isNull(_cursorIndexOfThumbMiddleUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendExist) && _cursor.isNull(_cursorIndexOfBackendTrashExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted))) {
          final long _tmpAutoId;
          _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
          final long _tmpAttrId;
          _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
          final String _tmpBackendId;
          if (_cursor.isNull(_cursorIndexOfBackendId)) {
            _tmpBackendId = null;
          } else {
            _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
          }
          final Long _tmpUserId;
          if (_cursor.isNull(_cursorIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
          }
          final Long _tmpCreatedAt;
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
          }
          final Long _tmpUpdatedAt;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
          }
          final Long _tmpDeletedAt;
          if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
            _tmpDeletedAt = null;
          } else {
            _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
          }
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmpPreviewUrl;
          if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
          }
          final String _tmpThumbSmallUrl;
          if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
            _tmpThumbSmallUrl = null;
          } else {
            _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
          }
          final String _tmpThumbMiddleUrl;
          if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
            _tmpThumbMiddleUrl = null;
          } else {
            _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
          }
          final Long _tmpClientCreatedAt;
          if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
            _tmpClientCreatedAt = null;
          } else {
            _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
          }
          final Long _tmpClientModifiedAt;
          if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
            _tmpClientModifiedAt = null;
          } else {
            _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
          }
          final boolean _tmpBackendExist;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfBackendExist);
          _tmpBackendExist = _tmp != 0;
          final boolean _tmpBackendTrashExist;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashExist);
          _tmpBackendTrashExist = _tmp_1 != 0;
          final String _tmpUploadStatus;
          if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
          }
          final boolean _tmpIsDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
          _tmpIsDeleted = _tmp_2 != 0;
          entity = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendExist,_tmpBackendTrashExist,_tmpUploadStatus,_tmpIsDeleted);
        }  else  {
          entity=null;
        }
        final PhotoAttrEntity attr;
        // In any returned row media_type is non-NULL, since it passed the IN test, so this check
        // always builds attr here.
        if (! (_cursor.isNull(_cursorIndexOfAutoId_1) && _cursor.isNull(_cursorIndexOfFileId) && _cursor.isNull(_cursorIndexOfFilePath) && _cursor.isNull(_cursorIndexOfFileLocalId) && _cursor.isNull(_cursorIndexOfMediaType) && _cursor.isNull(_cursorIndexOfMimeType) && _cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfSize) && _cursor.isNull(_cursorIndexOfChecksum) && _cursor.isNull(_cursorIndexOfIsBucketEnabled))) {
          final long _tmpAutoId_1;
          _tmpAutoId_1 = _cursor.getLong(_cursorIndexOfAutoId_1);
          final long _tmpFileId;
          _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
          final String _tmpFilePath;
          if (_cursor.isNull(_cursorIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
          }
          final Long _tmpFileLocalId;
          if (_cursor.isNull(_cursorIndexOfFileLocalId)) {
            _tmpFileLocalId = null;
          } else {
            _tmpFileLocalId = _cursor.getLong(_cursorIndexOfFileLocalId);
          }
          final String _tmpMediaType;
          if (_cursor.isNull(_cursorIndexOfMediaType)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
          }
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final int _tmpWidth;
          _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
          final int _tmpHeight;
          _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
          final double _tmpLongitude;
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
          final double _tmpLatitude;
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final String _tmpChecksum;
          if (_cursor.isNull(_cursorIndexOfChecksum)) {
            _tmpChecksum = null;
          } else {
            _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
          }
          final boolean _tmpIsBucketEnabled;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
          _tmpIsBucketEnabled = _tmp_3 != 0;
          attr = new PhotoAttrEntity(_tmpAutoId_1,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
        }  else  {
          attr=null;
        }
        final UploadEntity upload;
        // upload is null when the photo has no upload row; callers receive such a result whenever
        // that photo sorts first.
        if (! (_cursor.isNull(_cursorIndexOfAutoId_2) && _cursor.isNull(_cursorIndexOfPhotoId) && _cursor.isNull(_cursorIndexOfOperationId) && _cursor.isNull(_cursorIndexOfProxyUploadId) && _cursor.isNull(_cursorIndexOfIsForced) && _cursor.isNull(_cursorIndexOfRetryCount) && _cursor.isNull(_cursorIndexOfNextRetryAt) && _cursor.isNull(_cursorIndexOfProgress))) {
          final long _tmpAutoId_2;
          _tmpAutoId_2 = _cursor.getLong(_cursorIndexOfAutoId_2);
          final long _tmpPhotoId;
          _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
          final String _tmpOperationId;
          if (_cursor.isNull(_cursorIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
          }
          final String _tmpProxyUploadId;
          if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
            _tmpProxyUploadId = null;
          } else {
            _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
          }
          final boolean _tmpIsForced;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfIsForced);
          _tmpIsForced = _tmp_4 != 0;
          final int _tmpRetryCount;
          _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
          final long _tmpNextRetryAt;
          _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
          final float _tmpProgress;
          _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
          upload = new UploadEntity(_tmpAutoId_2,_tmpPhotoId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
        }  else  {
          upload=null;
        }
        // entity is non-null in any returned row, because upload_status had to equal a bound value
        // and so is not NULL.
        _result = new PhotoWithAttrAndUploadDto(entity,attr,upload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first photo with the given status whose upload row has is_forced = 1, that is not
  // flagged deleted, and whose attribute size is below autoMaxSize, or null. Unlike
  // getFilteredBatch there is no media-type or bucket filter, and the is_forced test drops photos
  // without an upload row, so upload is non-null in any result.
  @Override
  public PhotoWithAttrAndUploadDto getBatch(String uploadStatus, long autoMaxSize) {
    final String _sql = "SELECT photo_master.*, photo_attr.*, upload.*\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "            LEFT JOIN upload ON photo_master.photo_autoid = upload.photo_id\n"
            + "        WHERE photo_master.upload_status = ?\n"
            + "            AND upload.is_forced = 1\n"
            + "            AND photo_master.is_deleted = 0\n"
            + "            AND photo_attr.size < ?\n"
            + "        ORDER BY\n"
            + "            upload.next_retry_at ASC,\n"
            + "            photo_master.created_orig_at DESC\n"
            + "        ";
    // Two fixed placeholders, the status at 1 and the size limit at 2; the SQL is constant, so no
    // builder is needed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uploadStatus == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uploadStatus);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, autoMaxSize);
    __db.assertNotSuspendingTransaction();
    final PhotoWithAttrAndUploadDto _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfAutoId_1 = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfFileId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
      final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfIsBucketEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final int _cursorIndexOfAutoId_2 = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfOperationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      // As in getFilteredBatch, only the first row of the sorted result becomes the returned
      // batch.
      if (_cursor.moveToFirst()) {
        final PhotoMasterEntity entity;
        if (! (_cursor.isNull(_cursorIndexOfAutoId) && _cursor.isNull(_cursorIndexOfAttrId) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfThumbSmallUrl) && _cursor.isNull(_cursorIndexOfThumbMiddleUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendExist) && _cursor.isNull(_cursorIndexOfBackendTrashExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted))) {
          final long _tmpAutoId;
          _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
          final long _tmpAttrId;
          _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
          final String _tmpBackendId;
          if (_cursor.isNull(_cursorIndexOfBackendId)) {
            _tmpBackendId = null;
          } else {
            _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
          }
          final Long _tmpUserId;
          if (_cursor.isNull(_cursorIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
          }
          final Long _tmpCreatedAt;
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
          }
          final Long _tmpUpdatedAt;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
          }
          final Long _tmpDeletedAt;
          if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
            _tmpDeletedAt = null;
          } else {
            _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
          }
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmpPreviewUrl;
          if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
          }
          final String _tmpThumbSmallUrl;
          if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
            _tmpThumbSmallUrl = null;
          } else {
            _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
          }
          final String _tmpThumbMiddleUrl;
          if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
            _tmpThumbMiddleUrl = null;
          } else {
            _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
          }
          final Long _tmpClientCreatedAt;
          if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
            _tmpClientCreatedAt = null;
          } else {
            _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
          }
          final Long _tmpClientModifiedAt;
          if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
            _tmpClientModifiedAt = null;
          } else {
            _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
          }
          final boolean _tmpBackendExist;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfBackendExist);
          _tmpBackendExist = _tmp != 0;
          final boolean _tmpBackendTrashExist;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashExist);
          _tmpBackendTrashExist = _tmp_1 != 0;
          final String _tmpUploadStatus;
          if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
          }
          final boolean _tmpIsDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
          _tmpIsDeleted = _tmp_2 != 0;
          entity = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendExist,_tmpBackendTrashExist,_tmpUploadStatus,_tmpIsDeleted);
        }  else  {
          entity=null;
        }
        final PhotoAttrEntity attr;
        // attr is non-null here: photo_attr.size < ? requires a size value, so the attribute
        // columns are never all NULL in a returned row.
        if (! (_cursor.isNull(_cursorIndexOfAutoId_1) && _cursor.isNull(_cursorIndexOfFileId) && _cursor.isNull(_cursorIndexOfFilePath) && _cursor.isNull(_cursorIndexOfFileLocalId) && _cursor.isNull(_cursorIndexOfMediaType) && _cursor.isNull(_cursorIndexOfMimeType) && _cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfSize) && _cursor.isNull(_cursorIndexOfChecksum) && _cursor.isNull(_cursorIndexOfIsBucketEnabled))) {
          final long _tmpAutoId_1;
          _tmpAutoId_1 = _cursor.getLong(_cursorIndexOfAutoId_1);
          final long _tmpFileId;
          _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
          final String _tmpFilePath;
          if (_cursor.isNull(_cursorIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
          }
          final Long _tmpFileLocalId;
          if (_cursor.isNull(_cursorIndexOfFileLocalId)) {
            _tmpFileLocalId = null;
          } else {
            _tmpFileLocalId = _cursor.getLong(_cursorIndexOfFileLocalId);
          }
          final String _tmpMediaType;
          if (_cursor.isNull(_cursorIndexOfMediaType)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
          }
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final int _tmpWidth;
          _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
          final int _tmpHeight;
          _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
          final double _tmpLongitude;
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
          final double _tmpLatitude;
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final String _tmpChecksum;
          if (_cursor.isNull(_cursorIndexOfChecksum)) {
            _tmpChecksum = null;
          } else {
            _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
          }
          final boolean _tmpIsBucketEnabled;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
          _tmpIsBucketEnabled = _tmp_3 != 0;
          attr = new PhotoAttrEntity(_tmpAutoId_1,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
        }  else  {
          attr=null;
        }
        final UploadEntity upload;
        if (! (_cursor.isNull(_cursorIndexOfAutoId_2) && _cursor.isNull(_cursorIndexOfPhotoId) && _cursor.isNull(_cursorIndexOfOperationId) && _cursor.isNull(_cursorIndexOfProxyUploadId) && _cursor.isNull(_cursorIndexOfIsForced) && _cursor.isNull(_cursorIndexOfRetryCount) && _cursor.isNull(_cursorIndexOfNextRetryAt) && _cursor.isNull(_cursorIndexOfProgress))) {
          final long _tmpAutoId_2;
          _tmpAutoId_2 = _cursor.getLong(_cursorIndexOfAutoId_2);
          final long _tmpPhotoId;
          _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
          final String _tmpOperationId;
          if (_cursor.isNull(_cursorIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
          }
          final String _tmpProxyUploadId;
          if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
            _tmpProxyUploadId = null;
          } else {
            _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
          }
          final boolean _tmpIsForced;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfIsForced);
          _tmpIsForced = _tmp_4 != 0;
          final int _tmpRetryCount;
          _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
          final long _tmpNextRetryAt;
          _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
          final float _tmpProgress;
          _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
          upload = new UploadEntity(_tmpAutoId_2,_tmpPhotoId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
        }  else  {
          upload=null;
        }
        _result = new PhotoWithAttrAndUploadDto(entity,attr,upload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the preferred local_file of an attribute, or null when it has none. The ORDER BY is
  // the same as in the statement behind resetRetry, and only the first row is read, so this
  // returns the very file whose key, path and local id resetRetry copies into photo_attr.
  @Override
  public LocalFileEntity getExtraByPhoto(long attrId) {
    final String _sql = "\n"
            + "        SELECT * FROM local_file\n"
            + "        WHERE attr_id_f = ?\n"
            + "        ORDER BY is_bucket_enabled_f DESC,\n"
            + "                 file_autoid DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final LocalFileEntity _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_autoid");
      final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_f");
      final int _cursorIndexOfLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfBucketId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id_f");
      final int _cursorIndexOfTakenAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "taken_at");
      final int _cursorIndexOfAddedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "added_at");
      final int _cursorIndexOfModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
      final int _cursorIndexOfIsBucketEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final long _tmpLocalId;
        _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpBucketId;
        if (_cursor.isNull(_cursorIndexOfBucketId)) {
          _tmpBucketId = null;
        } else {
          _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
        }
        final long _tmpTakenAt;
        _tmpTakenAt = _cursor.getLong(_cursorIndexOfTakenAt);
        final long _tmpAddedAt;
        _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
        final long _tmpModifiedAt;
        _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
        final boolean _tmpIsBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
        _tmpIsBucketEnabled = _tmp != 0;
        _result = new LocalFileEntity(_tmpAutoId,_tmpAttrId,_tmpLocalId,_tmpPath,_tmpBucketId,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpIsBucketEnabled);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts photo_master rows whose attr_id_p equals attrId; a result above 1 means several photos
  // share that attribute.
  @Override
  public int getState(long attrId) {
    final String _sql = "SELECT COUNT(photo_autoid) FROM photo_master WHERE attr_id_p = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final int _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // An aggregate query returns one row even with no matches, yielding 0 through getInt; the
      // else branch gives 0 for an empty cursor as well.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the local_file rows attached to attribute selectedLocalId through attr_id_f.
  // updateOffset and updateExtra change this number, and resetRetry leaves photo_attr untouched
  // when it is 0.
  @Override
  public int getRetryCount(long selectedLocalId) {
    final String _sql = "SELECT COUNT(*) FROM local_file WHERE attr_id_f = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, selectedLocalId);
    __db.assertNotSuspendingTransaction();
    final int _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every photo_master row whose upload_status is exactly 'UPLOADING', in whatever order
  // SQLite yields, or an empty list when there are none.
  @Override
  public List<PhotoMasterEntity> getAll() {
    final String _sql = "SELECT * FROM photo_master WHERE upload_status = 'UPLOADING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      // The list is presized from the cursor count; moveToNext starting before the first row
      // visits each row once.
      final List<PhotoMasterEntity> _result = new ArrayList<PhotoMasterEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PhotoMasterEntity _item;
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final Long _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final Long _tmpDeletedAt;
        if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null;
        } else {
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final String _tmpThumbSmallUrl;
        if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
          _tmpThumbSmallUrl = null;
        } else {
          _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
        }
        final String _tmpThumbMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
          _tmpThumbMiddleUrl = null;
        } else {
          _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
        }
        final Long _tmpClientCreatedAt;
        if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
          _tmpClientCreatedAt = null;
        } else {
          _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
        }
        final Long _tmpClientModifiedAt;
        if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
          _tmpClientModifiedAt = null;
        } else {
          _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
        }
        final boolean _tmpBackendExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendExist);
        _tmpBackendExist = _tmp != 0;
        final boolean _tmpBackendTrashExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashExist);
        _tmpBackendTrashExist = _tmp_1 != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_2 != 0;
        _item = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendExist,_tmpBackendTrashExist,_tmpUploadStatus,_tmpIsDeleted);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits the photo_master rows whose photo_autoid is in ids and whose upload row is forced, and
  // emits again after photo_master or upload changes. The ids are bound once here, so each later
  // emission re-runs the same query with the same ids.
  @Override
  public io.reactivex.Observable<List<PhotoMasterEntity>> observeByIds(List<Long> ids) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT *");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM photo_master");
    _stringBuilder.append("\n");
    // SELECT * returns the columns of both tables, and the cursor reads only the photo_master ones
    // by name; a photo with several forced upload rows appears once per such row.
    _stringBuilder.append("            LEFT JOIN upload ON upload.photo_id = photo_master.photo_autoid");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE");
    _stringBuilder.append("\n");
    // Testing upload.is_forced in WHERE drops photos without an upload row despite the LEFT JOIN,
    // since NULL = 1 is not true.
    _stringBuilder.append("            upload.is_forced = 1");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND");
    _stringBuilder.append("\n");
    // photo_autoid is unqualified but unambiguous, since upload's own key is named upload_autoid.
    _stringBuilder.append("            photo_autoid IN (");
    final int _inputSize = ids.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // No fixed arguments come before the ids, so the count is just the list size; an empty list
    // gives IN (), and each emission is then an empty list.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // createObservable registers the two table names with Room's invalidation tracking; after a
    // write to either table, call runs again and its result is emitted. false means the query is
    // not wrapped in a transaction.
    return RxRoom.createObservable(__db, false, new String[]{"photo_master","upload"}, new Callable<List<PhotoMasterEntity>>() {
      @Override
      public List<PhotoMasterEntity> call() throws Exception {
        // The cursor is closed after each run, but the bound query object is kept, because the
        // next invalidation runs it again.
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAutoId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
          final int _cursorIndexOfAttrId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
          final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
          final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
          final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
          final int _cursorIndexOfThumbSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
          final int _cursorIndexOfThumbMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
          final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
          final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
          final int _cursorIndexOfBackendExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
          final int _cursorIndexOfBackendTrashExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
          final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
          final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final List<PhotoMasterEntity> _result = new ArrayList<PhotoMasterEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PhotoMasterEntity _item_1;
            final long _tmpAutoId;
            _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
            final long _tmpAttrId;
            _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
            final String _tmpBackendId;
            if (_cursor.isNull(_cursorIndexOfBackendId)) {
              _tmpBackendId = null;
            } else {
              _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
            }
            final Long _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            }
            final Long _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Long _tmpDeletedAt;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
            }
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpPreviewUrl;
            if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
            }
            final String _tmpThumbSmallUrl;
            if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
              _tmpThumbSmallUrl = null;
            } else {
              _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
            }
            final String _tmpThumbMiddleUrl;
            if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
              _tmpThumbMiddleUrl = null;
            } else {
              _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
            }
            final Long _tmpClientCreatedAt;
            if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
              _tmpClientCreatedAt = null;
            } else {
              _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
            }
            final Long _tmpClientModifiedAt;
            if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
              _tmpClientModifiedAt = null;
            } else {
              _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
            }
            final boolean _tmpBackendExist;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBackendExist);
            _tmpBackendExist = _tmp != 0;
            final boolean _tmpBackendTrashExist;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashExist);
            _tmpBackendTrashExist = _tmp_1 != 0;
            final String _tmpUploadStatus;
            if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
            }
            final boolean _tmpIsDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_2 != 0;
            _item_1 = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendExist,_tmpBackendTrashExist,_tmpUploadStatus,_tmpIsDeleted);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is released only when this Callable is garbage-collected, since every
      // re-emission needs the same bound statement; releasing it after each call would hand it
      // back to the pool while it is still needed.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts photo_master rows not flagged deleted; observeCount counts deleted rows too.
  @Override
  public int countAll() {
    final String _sql = "SELECT COUNT(*) FROM photo_master WHERE is_deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final int _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits the total photo_master row count, deleted rows included, and emits again after changes
  // to photo_master.
  @Override
  public io.reactivex.Observable<Integer> observeCount() {
    final String _sql = "SELECT COUNT(*) FROM photo_master";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(__db, false, new String[]{"photo_master"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // COUNT yields one non-NULL value, so for this query the count is always read from
            // column 0 and the null paths are not taken.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts photos whose status is PENDING, UPLOADING, INTERRUPTED, CONFIRMING or ERROR, whose
  // media type is in mediaTypes and whose bucket flag is on; any other status is not counted, and
  // is_deleted is not tested here.
  @Override
  public int countByBackendIds(List<String> mediaTypes) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM photo_master");
    _stringBuilder.append("\n");
    _stringBuilder.append("            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE");
    _stringBuilder.append("\n");
    // Column names are unqualified: upload_status exists only in photo_master, and media_type and
    // is_bucket_enabled_a only in photo_attr, so each one resolves to a single table.
    _stringBuilder.append("            upload_status IN ('PENDING', 'UPLOADING', 'INTERRUPTED', 'CONFIRMING', 'ERROR') ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND");
    _stringBuilder.append("\n");
    _stringBuilder.append("            media_type IN (");
    final int _inputSize = mediaTypes.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND");
    _stringBuilder.append("\n");
    // Testing a photo_attr column in WHERE drops photos with no attribute row, because their NULLs
    // fail the test.
    _stringBuilder.append("            is_bucket_enabled_a != 0");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Only the media types are arguments; with two types the IN list gets two placeholders, bound
    // at indexes 1 and 2.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : mediaTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final int _result;
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: every column here maps to a primitive, a boxed number or a String, so
  // no type converter is required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
