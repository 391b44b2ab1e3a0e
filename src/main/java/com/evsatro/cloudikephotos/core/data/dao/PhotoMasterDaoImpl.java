package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.composite.LocalFileWithChecksumDto;
import com.evsatro.cloudikephotos.core.data.composite.MonthSectionDto;
import com.evsatro.cloudikephotos.core.data.composite.PhotoMasterWithChecksumDto;
import com.evsatro.cloudikephotos.core.data.composite.TimelineItemDto;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for the photo_master, photo_attr, local_file, photo_filter and upload tables. A
 * photo_master row points at photo_attr through attr_id_p, and a local_file row points at
 * photo_attr through attr_id_f. photo_attr keeps one chosen file in file_id, file_path and
 * file_local_id. A master is in the timeline while is_deleted is 0. It is in trash while
 * is_deleted is non-zero and deleted_at is above 0. Read each method by the SQL it runs.
 */
public final class PhotoMasterDaoImpl extends PhotoMasterDao {
  /**
   * The one database behind every adapter, shared statement and query below. Each public write
   * begins and ends a transaction on it. Called inside a caller's own transaction, that inner
   * transaction joins the outer one and is committed only when the outer one is.
   */
  private final RoomDatabase database;
  /**
   * There is one insertion adapter per table. Each holds an INSERT OR IGNORE statement and a bind
   * method that copies entity fields into it by index, and insertAndReturnId runs it for one
   * entity.
   */
  private final androidx.room.EntityInsertionAdapter<PhotoFilterEntity> filterInsertAdapter;
  private final androidx.room.EntityInsertionAdapter<PhotoMasterEntity> masterInsertAdapter;
  private final androidx.room.EntityInsertionAdapter<PhotoAttrEntity> attrInsertAdapter;
  private final androidx.room.EntityInsertionAdapter<LocalFileEntity> fileInsertAdapter;
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoMasterEntity> masterDeleteAdapter;
  /**
   * These are update adapters for photo_filter, photo_master, photo_attr and local_file. Each
   * binds every column, then binds the row's own id again as the WHERE key, and handle returns how
   * many rows the update changed.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoFilterEntity> filterUpdateAdapter;
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoMasterEntity> masterUpdateAdapter;
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoAttrEntity> attrUpdateAdapter;
  private final androidx.room.EntityDeletionOrUpdateAdapter<LocalFileEntity> fileUpdateAdapter;
  /**
   * Each statement below is run by exactly one method. clearFilter is run by deleteAllPhotos,
   * updateBackendExist by clearCache, markDeleted by resetAll, clearBackendTrash by clearExtras
   * and restoreFromTrash by deleteAllAttrs. deleteOrphanMaster is run by clearSearch, relinkFile
   * by optimize, clearFileLink by vacuum and deleteOrphanAttr by resetSync. deleteAllMaster is run
   * by clearOrphans, deleteAllAttr by clearAttrTable, deleteAllFile by clearLocalFileTable and
   * deleteAllUpload by clearUploadTable.
   */
  private final SharedSQLiteStatement clearFilterStatement;
  private final SharedSQLiteStatement updateBackendExistStatement;
  private final SharedSQLiteStatement markDeletedStatement;
  private final SharedSQLiteStatement clearBackendTrashStatement;
  private final SharedSQLiteStatement restoreFromTrashStatement;
  private final SharedSQLiteStatement deleteOrphanMasterStatement;
  /**
   * Only clearGroups acquires and runs this statement.
   */
  private final SharedSQLiteStatement relinkFileStatement;
  /**
   * Only resetUploads acquires and runs this statement.
   */
  private final SharedSQLiteStatement clearFileLinkStatement;
  /**
   * Only clearTemp acquires and runs this statement.
   */
  private final SharedSQLiteStatement deleteOrphanAttrStatement;
  private final SharedSQLiteStatement deleteAllMasterStatement;
  private final SharedSQLiteStatement deleteAllAttrStatement;
  private final SharedSQLiteStatement deleteAllFileStatement;
  private final SharedSQLiteStatement deleteAllUploadStatement;

  /**
   * Builds every adapter and shared statement once against the given database. Only SQL text and
   * bind logic are set up here, and no statement runs until a method below acquires or uses it.
   */
  public PhotoMasterDaoImpl(RoomDatabase __db) {
    this.database = __db;
    // Writes photo_filter rows. getPagedPhotosDesc and observeGroups read the first of these rows
    // as their upload filter and media filter.
    this.filterInsertAdapter = new androidx.room.EntityInsertionAdapter<PhotoFilterEntity>(__db) {
      @Override
      public String createQuery() {
        // An autoid of 0 is turned into NULL, so an entity still carrying the default id 0 gets a
        // new key from the table instead of colliding on 0. Any other id is inserted as given. OR
        // IGNORE means a row that breaks a constraint, such as an existing key, is skipped without
        // an error, and the stored row is left as it was.
        return "INSERT OR IGNORE INTO `photo_filter` (`filter_autoid`,`is_uploaded`,`media_type`) VALUES (nullif(?, 0),?,?)";
      }

      // Binds in column order: 1 is filter_autoid, 2 is is_uploaded and 3 is media_type, matching
      // the column list of the INSERT.
      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoFilterEntity value) {
        statement.bindLong(1, value.getAutoId());
        final Integer _tmp;
        // is_uploaded is a nullable Boolean, and null is stored as NULL, not as 0. The filtered
        // queries treat NULL as no upload filter through their CASE ELSE branch, so folding null
        // into false would hide every uploaded photo.
        if (value.isUploaded() == null) {
          _tmp = null;
        } else {
          _tmp = value.isUploaded() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        // A null media type is stored as NULL. The filtered queries test it with IS NOT NULL, so a
        // NULL here means no media filter is applied.
        if (value.getMediaType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMediaType());
        }
      }
    };
    // Writes one photo_master row of 18 columns. attr_id_p is bound from a primitive, so a master
    // always names some attr id. If no attr row has that id, the LEFT JOIN reads below return the
    // master with null attr strings and 0 for the attr numbers.
    this.masterInsertAdapter = new androidx.room.EntityInsertionAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `photo_master` (`photo_autoid`,`attr_id_p`,`backend_id`,`user_id`,`created_at`,`updated_at`,`deleted_at`,`created_orig_at`,`description`,`preview_url`,`small_url`,`middle_url`,`client_created_at`,`client_modified_at`,`backend_is_exist`,`backend_trash_is_exist`,`upload_status`,`is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoMasterEntity value) {
        // Bind indexes follow the column order in the SQL string above. Adding or moving a column
        // means changing the string and every index below together, here and in the update
        // adapter.
        statement.bindLong(1, value.getAutoId());
        // attr_id_p is a primitive and is always bound as a number, so a master inserted here
        // never has a NULL attr_id_p.
        statement.bindLong(2, value.getAttrId());
        // A NULL backend_id marks a row that every query here treats as never uploaded. Each read,
        // count and sweep splits rows on backend_id IS NULL or IS NOT NULL.
        if (value.getBackendId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getBackendId());
        }
        if (value.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, value.getUserId());
        }
        if (value.getCreatedAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, value.getCreatedAt());
        }
        if (value.getUpdatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, value.getUpdatedAt());
        }
        // deleted_at may be NULL. NULL fails every deleted_at > 0 test just as 0 does, so such a
        // row is never counted as trash or touched by either trash step.
        if (value.getDeletedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, value.getDeletedAt());
        }
        // created_orig_at is always bound as a number. The timeline order, the range query and the
        // month grouping all read it.
        statement.bindLong(8, value.getCreatedOrigAt());
        if (value.getDescription() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getDescription());
        }
        // preview_url, small_url and middle_url are stored as given. The timeline reads return
        // them unchanged, and a missing one comes back as null.
        if (value.getPreviewUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getPreviewUrl());
        }
        if (value.getThumbSmallUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getThumbSmallUrl());
        }
        if (value.getThumbMiddleUrl() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getThumbMiddleUrl());
        }
        // client_created_at and client_modified_at are nullable. In this class only the full-row
        // reads (getMasterById, getBackendItem, findMaster and getMasterByLocalId) return them.
        if (value.getClientCreatedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, value.getClientCreatedAt());
        }
        if (value.getClientModifiedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, value.getClientModifiedAt());
        }
        final int _tmp;
        // backend_is_exist, backend_trash_is_exist and is_deleted are primitive booleans and are
        // always bound as 1 or 0, never NULL. The queries compare them with = 0, = 1 and != 0, and
        // for rows written here all of these forms agree.
        _tmp = value.getBackendIsExist() ? 1 : 0;
        statement.bindLong(15, _tmp);
        final int _tmpTrashFlag;
        _tmpTrashFlag = value.getBackendTrashIsExist() ? 1 : 0;
        statement.bindLong(16, _tmpTrashFlag);
        // upload_status is the only nullable column among the last four and is bound as NULL when
        // absent.
        if (value.getUploadStatus() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, value.getUploadStatus());
        }
        final int _tmpDeletedFlag;
        _tmpDeletedFlag = value.isDeleted() ? 1 : 0;
        statement.bindLong(18, _tmpDeletedFlag);
      }
    };
    // Writes one photo_attr row, the record that a master and its local files both point at. A new
    // attr with file_id 0 already counts as unlinked to clearSearch, so that call can delete a
    // never-uploaded master pointing at it.
    this.attrInsertAdapter = new androidx.room.EntityInsertionAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `photo_attr` (`attr_autoid`,`file_id`,`file_path`,`file_local_id`,`media_type`,`mime_type`,`width`,`height`,`longitude`,`latitude`,`size`,`checksum`,`is_bucket_enabled_a`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoAttrEntity value) {
        statement.bindLong(1, value.getAutoId());
        // file_id is always bound as a number. 0 is the value resetUploads writes for an attr that
        // has no local file left, and clearSearch deletes never-uploaded masters whose attr holds
        // it.
        statement.bindLong(2, value.getFileId());
        if (value.getFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getFilePath());
        }
        // file_id, file_path and file_local_id are cached copies of one local_file row.
        // clearGroups rewrites all three together, and resetUploads clears all three together.
        if (value.getFileLocalId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, value.getFileLocalId());
        }
        if (value.getMediaType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getMediaType());
        }
        if (value.getMimeType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getMimeType());
        }
        // width through size are primitives and are always bound as numbers, never NULL.
        statement.bindLong(7, value.getWidth());
        statement.bindLong(8, value.getHeight());
        // Coordinates are stored as doubles, and getAttr and getAttrByBackendId read them back
        // with getDouble.
        statement.bindDouble(9, value.getLongitude());
        statement.bindDouble(10, value.getLatitude());
        statement.bindLong(11, value.getSize());
        // checksum may be NULL. getAttrByBackendId matches with =, so an attr whose checksum is
        // NULL can never be found there.
        if (value.getChecksum() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getChecksum());
        }
        final int _tmp;
        // is_bucket_enabled_a is stored as 1 or 0. The timeline queries show a never-uploaded
        // master only while this value reads non-zero.
        _tmp = value.isBucketEnabled() ? 1 : 0;
        statement.bindLong(13, _tmp);
      }
    };
    // Writes one local_file row. attr_id_f names the attr the file belongs to, and clearGroups
    // chooses among all files that share an attr_id_f.
    this.fileInsertAdapter = new androidx.room.EntityInsertionAdapter<LocalFileEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `local_file` (`file_autoid`,`attr_id_f`,`local_id`,`path`,`bucket_id_f`,`taken_at`,`added_at`,`modified_at`,`is_bucket_enabled_f`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, LocalFileEntity value) {
        statement.bindLong(1, value.getAutoId());
        // attr_id_f is always a number. getLocalFileWithChecksum still returns a file whose
        // attr_id_f names no attr, with a null checksum.
        statement.bindLong(2, value.getAttrId());
        // local_id is always bound as a number through this adapter.
        statement.bindLong(3, value.getLocalId());
        if (value.getPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getPath());
        }
        if (value.getBucketId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getBucketId());
        }
        // taken_at, added_at and modified_at are primitives, so rows written here never hold NULL
        // in them.
        statement.bindLong(6, value.getTakenAt());
        statement.bindLong(7, value.getAddedAt());
        statement.bindLong(8, value.getModifiedAt());
        final int _tmp;
        // is_bucket_enabled_f is 1 or 0. clearGroups sorts on it in descending order, so a file in
        // an enabled bucket is chosen over any file in a disabled one.
        _tmp = value.isBucketEnabled() ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
    this.masterDeleteAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `photo_master` WHERE `photo_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoMasterEntity value) {
        statement.bindLong(1, value.getAutoId());
      }
    };
    this.filterUpdateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoFilterEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, if the new values clash with a unique constraint held by another row,
        // that other row is deleted so the update can go through, rather than the update failing.
        return "UPDATE OR REPLACE `photo_filter` SET `filter_autoid` = ?,`is_uploaded` = ?,`media_type` = ? WHERE `filter_autoid` = ?";
      }

      // Null handling is the same as in the insert adapter: a null is_uploaded stays NULL rather
      // than becoming 0, so a stored "no upload filter" survives an update.
      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoFilterEntity value) {
        statement.bindLong(1, value.getAutoId());
        final Integer _tmp;
        if (value.isUploaded() == null) {
          _tmp = null;
        } else {
          _tmp = value.isUploaded() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (value.getMediaType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMediaType());
        }
        // Index 4 is the WHERE key and repeats index 1, so the row keeps its own id. No row
        // changes when no row has that id.
        statement.bindLong(4, value.getAutoId());
      }
    };
    // Rewrites all 18 master columns of the row whose photo_autoid matches. Every field of the
    // entity is written, unchanged ones included. An entity built with default values therefore
    // overwrites the stored values, which makes a fully loaded entity, as getMasterById returns,
    // the one to change and pass in.
    this.masterUpdateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `photo_master` SET `photo_autoid` = ?,`attr_id_p` = ?,`backend_id` = ?,`user_id` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ?,`created_orig_at` = ?,`description` = ?,`preview_url` = ?,`small_url` = ?,`middle_url` = ?,`client_created_at` = ?,`client_modified_at` = ?,`backend_is_exist` = ?,`backend_trash_is_exist` = ?,`upload_status` = ?,`is_deleted` = ? WHERE `photo_autoid` = ?";
      }

      // Indexes 1 to 18 follow the same order as the insert adapter. Index 19, the key, is the
      // only extra one.
      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoMasterEntity value) {
        statement.bindLong(1, value.getAutoId());
        statement.bindLong(2, value.getAttrId());
        if (value.getBackendId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getBackendId());
        }
        if (value.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, value.getUserId());
        }
        if (value.getCreatedAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, value.getCreatedAt());
        }
        if (value.getUpdatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, value.getUpdatedAt());
        }
        if (value.getDeletedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, value.getDeletedAt());
        }
        statement.bindLong(8, value.getCreatedOrigAt());
        if (value.getDescription() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getDescription());
        }
        if (value.getPreviewUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getPreviewUrl());
        }
        if (value.getThumbSmallUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getThumbSmallUrl());
        }
        if (value.getThumbMiddleUrl() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getThumbMiddleUrl());
        }
        if (value.getClientCreatedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, value.getClientCreatedAt());
        }
        if (value.getClientModifiedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, value.getClientModifiedAt());
        }
        final int _tmp;
        _tmp = value.getBackendIsExist() ? 1 : 0;
        statement.bindLong(15, _tmp);
        final int _tmpTrashFlag;
        _tmpTrashFlag = value.getBackendTrashIsExist() ? 1 : 0;
        statement.bindLong(16, _tmpTrashFlag);
        if (value.getUploadStatus() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, value.getUploadStatus());
        }
        final int _tmpDeletedFlag;
        _tmpDeletedFlag = value.isDeleted() ? 1 : 0;
        statement.bindLong(18, _tmpDeletedFlag);
        // Index 19 is the WHERE key and repeats index 1, so the update changes fields but never
        // moves a row to another id.
        statement.bindLong(19, value.getAutoId());
      }
    };
    // Rewrites every photo_attr column, the file columns included. An attr that was loaded before
    // clearGroups or resetUploads and written back afterwards puts its old file_id, file_path and
    // file_local_id back.
    this.attrUpdateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `photo_attr` SET `attr_autoid` = ?,`file_id` = ?,`file_path` = ?,`file_local_id` = ?,`media_type` = ?,`mime_type` = ?,`width` = ?,`height` = ?,`longitude` = ?,`latitude` = ?,`size` = ?,`checksum` = ?,`is_bucket_enabled_a` = ? WHERE `attr_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoAttrEntity value) {
        statement.bindLong(1, value.getAutoId());
        statement.bindLong(2, value.getFileId());
        if (value.getFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getFilePath());
        }
        if (value.getFileLocalId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, value.getFileLocalId());
        }
        if (value.getMediaType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getMediaType());
        }
        if (value.getMimeType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getMimeType());
        }
        statement.bindLong(7, value.getWidth());
        statement.bindLong(8, value.getHeight());
        statement.bindDouble(9, value.getLongitude());
        statement.bindDouble(10, value.getLatitude());
        statement.bindLong(11, value.getSize());
        if (value.getChecksum() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getChecksum());
        }
        final int _tmp;
        _tmp = value.isBucketEnabled() ? 1 : 0;
        statement.bindLong(13, _tmp);
        // Index 14 is the WHERE key and repeats index 1, so the row is matched and kept by its own
        // id.
        statement.bindLong(14, value.getAutoId());
      }
    };
    // Rewrites every local_file column of the row matched by file_autoid. That includes attr_id_f,
    // so an update here can move a file to another attr.
    this.fileUpdateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<LocalFileEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `local_file` SET `file_autoid` = ?,`attr_id_f` = ?,`local_id` = ?,`path` = ?,`bucket_id_f` = ?,`taken_at` = ?,`added_at` = ?,`modified_at` = ?,`is_bucket_enabled_f` = ? WHERE `file_autoid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, LocalFileEntity value) {
        statement.bindLong(1, value.getAutoId());
        statement.bindLong(2, value.getAttrId());
        statement.bindLong(3, value.getLocalId());
        if (value.getPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getPath());
        }
        if (value.getBucketId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getBucketId());
        }
        statement.bindLong(6, value.getTakenAt());
        statement.bindLong(7, value.getAddedAt());
        statement.bindLong(8, value.getModifiedAt());
        final int _tmp;
        _tmp = value.isBucketEnabled() ? 1 : 0;
        statement.bindLong(9, _tmp);
        // Index 10 is the WHERE key and repeats index 1, so the row is matched and kept by its own
        // id.
        statement.bindLong(10, value.getAutoId());
      }
    };
    // With photo_filter empty, both CASE subqueries yield NULL, so getPagedPhotosDesc returns the
    // same rows in the same order as getPagedPhotos.
    this.clearFilterStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photo_filter";
        return _query;
      }
    };
    this.updateBackendExistStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // First step of a mark-and-sweep over uploaded photos in the timeline. Every such row gets
        // backend_is_exist = 0. deleteByIds then sets it back to 1 for the ids it is given, and
        // markDeletedStatement takes every row still at 0 out of the timeline. Running the sweep
        // right after this reset, with no marks in between, takes every uploaded photo out of the
        // timeline. Rows not uploaded, or already out of the timeline, are not touched.
        final String _query = "UPDATE photo_master\n"
                + "        SET backend_is_exist = 0\n"
                + "        WHERE backend_id IS NOT NULL -- photo was uploaded to backend\n"
                + "            AND is_deleted = 0       -- photo is in the timeline\n    ";
        return _query;
      }
    };
    this.markDeletedStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sweep step for the timeline. Only uploaded rows that are still in the timeline and still
        // at backend_is_exist = 0 are set to is_deleted = 1. deleted_at is not changed, so these
        // rows count as trash only if deleted_at was already above 0.
        final String _query = "UPDATE photo_master\n"
                + "        SET is_deleted = 1\n"
                + "        WHERE backend_is_exist = 0\n"
                + "            AND backend_id IS NOT NULL  -- photo was uploaded to backend\n"
                + "            AND is_deleted = 0          -- photo is in the timeline\n    ";
        return _query;
      }
    };
    this.clearBackendTrashStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // First step of the same pattern for trash. Uploaded rows that are out of the timeline and
        // have deleted_at above 0 get backend_trash_is_exist = 0. markDeletedByIds sets it back to
        // 1 for the ids it is given.
        final String _query = "UPDATE photo_master\n"
                + "        SET backend_trash_is_exist = 0\n"
                + "        WHERE backend_id IS NOT NULL -- photo was uploaded to backend\n"
                + "            AND is_deleted != 0      -- photo is not in timeline\n"
                + "            AND deleted_at > 0       -- photo is in trash\n    ";
        return _query;
      }
    };
    this.restoreFromTrashStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sweep step for trash. Rows still at backend_trash_is_exist = 0 get deleted_at = 0, so
        // they stop matching every deleted_at > 0 test. is_deleted stays non-zero, so they do not
        // return to the timeline either. Nothing is deleted from the table.
        final String _query = "UPDATE photo_master\n"
                + "        SET deleted_at = 0  -- set photo not in the trash\n"
                + "        WHERE backend_trash_is_exist = 0\n"
                + "            AND backend_id IS NOT NULL  -- photo was uploaded to backend\n"
                + "            AND is_deleted != 0 -- photo still not in timeline\n"
                + "            AND deleted_at > 0  -- photo was not restored from trash during timeline reading\n    ";
        return _query;
      }
    };
    // Example: master 12 with backend_id NULL, whose attr 4 holds file_id 0, is deleted. The same
    // master is kept if attr 4 holds file_id 5. Master 13, which has a backend_id, is kept
    // whatever attr 4 holds.
    this.deleteOrphanMasterStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes masters that were never uploaded and whose attr has file_id 0, the value
        // clearFileLinkStatement writes once no local file remains. A master whose attr row is
        // missing is kept, because the subquery yields NULL and NULL = 0 is not true. Uploaded
        // masters are kept whatever their attr holds.
        final String _query = "DELETE FROM photo_master\n"
                + "        WHERE\n"
                + "            backend_id IS NULL\n"
                + "            AND\n"
                + "            (SELECT file_id FROM photo_attr WHERE photo_attr.attr_autoid = photo_master.attr_id_p) = 0\n    ";
        return _query;
      }
    };
    // Example: attr 3 holds file_id 7 after file 7 was removed, and its remaining files are 5 and
    // 9, both in disabled buckets. file_id 7 is not among them, so all three file columns are
    // copied from file 9, the higher file_autoid.
    this.relinkFileStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // All three subqueries share the same WHERE and ORDER BY, so file_id, file_path and
        // file_local_id are always copied from one and the same local_file row. Changing the
        // ordering in only one of them would mix columns from different files. The chosen row is
        // the one in an enabled bucket if any exists, and among equals the one with the highest
        // file_autoid. For example, file 7 in a disabled bucket and file 5 in an enabled one give
        // file 5, while files 5 and 9, both enabled, give file 9. Only attrs that have at least
        // one file and whose current file_id points at none of them are touched. An attr already
        // linked to any of its own files keeps that link, even when a better candidate exists. An
        // attr whose file_id is NULL is never matched, because NULL NOT IN a non-empty list is
        // NULL, not true.
        final String _query = "UPDATE photo_attr \n"
                + "        SET\n"
                + "            file_id = (SELECT file_autoid FROM local_file\n"
                + "                       WHERE attr_id_f = photo_attr.attr_autoid\n"
                + "                       ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                local_file.file_autoid DESC\n"
                + "                                LIMIT 1),\n"
                + "            file_path = (SELECT path FROM local_file\n"
                + "                         WHERE attr_id_f = photo_attr.attr_autoid\n"
                + "                         ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                  local_file.file_autoid DESC\n"
                + "                                  LIMIT 1),\n"
                + "            file_local_id = (SELECT local_id FROM local_file\n"
                + "                             WHERE attr_id_f = photo_attr.attr_autoid\n"
                + "                             ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                      local_file.file_autoid DESC\n"
                + "                                      LIMIT 1)\n"
                + "        WHERE\n"
                + "            EXISTS (SELECT file_autoid FROM local_file WHERE attr_id_f = photo_attr.attr_autoid)\n"
                + "            AND\n"
                + "            file_id NOT IN (SELECT file_autoid FROM local_file WHERE attr_id_f = photo_attr.attr_autoid)\n    ";
        return _query;
      }
    };
    // Example: attr 3, whose last file 9 was removed by countByLocalIds, ends with file_id 0,
    // file_path NULL and file_local_id NULL. An attr that still has file 5 is not touched here,
    // even if its file_id names some other file.
    this.clearFileLinkStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Attrs with no local_file row left get file_id 0 and a NULL path and local id. This is
        // exactly the state deleteOrphanMasterStatement looks for. So vacuum() has to run before
        // clearSearch() if never-uploaded masters of such attrs are to be removed in the same
        // pass.
        final String _query = "UPDATE photo_attr\n"
                + "        SET file_id = 0, file_path = NULL, file_local_id = NULL\n"
                + "        WHERE NOT EXISTS (SELECT file_autoid FROM local_file WHERE attr_id_f = photo_attr.attr_autoid)\n    ";
        return _query;
      }
    };
    // Example: attr 4, referenced by master 12, stays. Attr 6, referenced by no master, is deleted
    // with its cached file columns, while local_file rows with attr_id_f 6 remain.
    this.deleteOrphanAttrStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes attrs that no master points at. Run it after any step that deletes masters, such
        // as clearSearch or clearOrphans. Otherwise the attrs of masters deleted afterwards stay
        // until the next run.
        final String _query = "DELETE FROM photo_attr\n"
                + "        WHERE NOT EXISTS (SELECT photo_autoid FROM photo_master WHERE attr_id_p = photo_attr.attr_autoid)\n    ";
        return _query;
      }
    };
    this.deleteAllMasterStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photo_master";
        return _query;
      }
    };
    this.deleteAllAttrStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photo_attr";
        return _query;
      }
    };
    this.deleteAllFileStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_file";
        return _query;
      }
    };
    // upload is emptied here, and no query or observable in this class reads it.
    this.deleteAllUploadStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM upload";
        return _query;
      }
    };
  }

  /**
   * Runs one insert in its own transaction. Inside a caller's transaction it joins that
   * transaction, so the row is kept only if the outer transaction commits.
   */
  @Override
  public long insertFilter(PhotoFilterEntity filter) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // insertAndReturnId runs the adapter's INSERT for this one entity and returns the new row
      // id. When OR IGNORE skipped the row, for example because the filter_autoid already exists,
      // it returns -1.
      final long _result = this.filterInsertAdapter.insertAndReturnId(filter);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Like insertFilter, this returns the new photo_autoid or -1 when the row was skipped. The
   * master is written exactly as given, including is_deleted and both backend flags, so a new
   * master can start in the timeline, out of it, or in trash.
   */
  @Override
  public long insertMaster(PhotoMasterEntity master) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      final long _result = this.masterInsertAdapter.insertAndReturnId(master);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Returns the new attr_autoid, or -1 if the row was skipped. The joins below find this attr only
   * through a master's attr_id_p or a file's attr_id_f that equals the returned id.
   */
  @Override
  public long insertAttr(PhotoAttrEntity attr) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      final long _result = this.attrInsertAdapter.insertAndReturnId(attr);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Writes a local_file row and returns its file_autoid, or -1 if the row was skipped. The attr's
   * cached file columns are not changed here. An attr left at file_id 0 by resetUploads is
   * relinked by the next clearGroups once a file for it exists.
   */
  @Override
  public long insertPhotoExtra(LocalFileEntity file) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      final long _result = this.fileInsertAdapter.insertAndReturnId(file);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * The changed-row count from handle is not returned. An update for a filter_autoid that has no
   * row returns normally, and nothing changes.
   */
  @Override
  public void updateFilter(PhotoFilterEntity filter) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      filterUpdateAdapter.handle(filter);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Returns the count of rows the update changed, which is 0 when no master has that photo_autoid.
   * Adding 0 leaves the count as it is.
   */
  @Override
  public int updateMaster(PhotoMasterEntity master) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      int adapterResult = masterUpdateAdapter.handle(master) + 0;
      this.database.setTransactionSuccessful();
      return adapterResult;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Returns the changed-row count for the attr matched by attr_autoid, 0 when none matches.
   */
  @Override
  public int updateAttr(PhotoAttrEntity attr) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      int adapterResult = attrUpdateAdapter.handle(attr) + 0;
      this.database.setTransactionSuccessful();
      return adapterResult;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Returns the changed-row count for the local_file row matched by file_autoid, 0 when none
   * matches.
   */
  @Override
  public int updatePhotoExtra(LocalFileEntity file) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      int adapterResult = fileUpdateAdapter.handle(file) + 0;
      this.database.setTransactionSuccessful();
      return adapterResult;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public long getFilterId(PhotoFilterEntity filter) {
    // Compares with IS, which treats two NULLs as equal. For a filter with is_uploaded null and
    // media_type "video", a stored row (NULL, "video") matches, while = would match nothing
    // because NULL = NULL is not true.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT filter_autoid FROM photo_filter WHERE is_uploaded IS ? AND media_type IS ?", 2);
    if (filter.isUploaded() == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, filter.isUploaded() ? 1 : 0);
    }
    if (filter.getMediaType() == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, filter.getMediaType());
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      // When nothing matched, moveToFirst is false and -1 is returned. With several matches, the
      // first row the cursor yields is used.
      return _cursor.moveToFirst() ? _cursor.getLong(0) : -1L;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the base implementation inside a single transaction.
  @Override
  public void insertFilterIfAbsent(PhotoFilterEntity filter) {
    this.database.beginTransaction();
    try {
      super.insertFilterIfAbsent(filter);
      // This line is reached only when the base call returns normally. After an exception,
      // endTransaction rolls back every write the base call made.
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Wrapped the same way as insertFilterIfAbsent. The whole base call, every chunk included, runs
   * inside the one try block, and its outcome is decided once.
   */
  @Override
  public void deleteInChunksByAutoIds(List<Long> photoAutoIds) {
    this.database.beginTransaction();
    try {
      super.deleteInChunksByAutoIds(photoAutoIds);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void purgeInChunks(List<Long> photoAutoIds) {
    // The wrapping is the same as for deleteInChunksByAutoIds. A failure in any chunk also undoes
    // the chunks this call had already run.
    this.database.beginTransaction();
    try {
      super.purgeInChunks(photoAutoIds);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteBackendIdsInChunks(List<String> backendIds) {
    // The list is passed on unchanged, and how it is split into chunks is left to the base
    // implementation.
    this.database.beginTransaction();
    try {
      super.deleteBackendIdsInChunks(backendIds);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deletePhotoIdsInChunks(List<Long> localIds) {
    // The base code runs under one transaction, so its chunks are committed together once it
    // returns.
    this.database.beginTransaction();
    try {
      super.deletePhotoIdsInChunks(localIds);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public int countByLocalIdsInChunks(List<Long> localIds) {
    // The count is returned only after the transaction is marked successful. If the base call
    // throws, no value is returned and its writes are rolled back.
    this.database.beginTransaction();
    try {
      int result = super.countByLocalIdsInChunks(localIds);
      this.database.setTransactionSuccessful();
      return result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Empties photo_filter only and leaves the photo tables untouched. After this, the filtered
   * queries fall to their ELSE branches and apply no upload or media filter.
   */
  @Override
  public void deleteAllPhotos() {
    this.database.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and is released in finally
    // after endTransaction. It therefore goes back for reuse even when the delete throws, and
    // every bulk method below follows the same order.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.clearFilterStatement.acquire();
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.clearFilterStatement.release(_stmt);
    }
  }

  /**
   * Runs the reset step of the timeline mark-and-sweep. Every uploaded timeline row is left at
   * backend_is_exist = 0 until deleteByIds marks it.
   */
  @Override
  public void clearCache() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.updateBackendExistStatement.acquire();
    this.database.beginTransaction();
    try {
      // Example: uploaded timeline rows 1, 2 and 3 all read backend_is_exist 0 after this runs.
      // Row 4, uploaded but already out of the timeline, keeps its value.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateBackendExistStatement.release(_stmt);
    }
  }

  /**
   * Runs the timeline sweep. Uploaded rows still at backend_is_exist = 0 leave the timeline.
   */
  @Override
  public void resetAll() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.markDeletedStatement.acquire();
    this.database.beginTransaction();
    try {
      // Continuing the example: if deleteByIds listed rows 1 and 3 after clearCache, only row 2 is
      // set to is_deleted 1 here. Row 2 is then counted by observeCount, which tests is_deleted =
      // 1 whatever deleted_at holds.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.markDeletedStatement.release(_stmt);
    }
  }

  /**
   * Runs the reset step of the trash mark-and-sweep on uploaded rows in trash.
   */
  @Override
  public void clearExtras() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.clearBackendTrashStatement.acquire();
    this.database.beginTransaction();
    try {
      // Example: rows 5 and 6, uploaded, out of the timeline and with deleted_at above 0, read
      // backend_trash_is_exist 0 after this runs. Row 7, out of the timeline but with deleted_at
      // 0, is not touched.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.clearBackendTrashStatement.release(_stmt);
    }
  }

  /**
   * Runs the trash sweep. Unmarked rows get deleted_at = 0, and no attr row is deleted.
   */
  @Override
  public void deleteAllAttrs() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.restoreFromTrashStatement.acquire();
    this.database.beginTransaction();
    try {
      // Continuing the example: if markDeletedByIds listed row 5 after clearExtras, only row 6
      // gets deleted_at 0 here. That drops row 6 from countPending, while observeCount still
      // counts it as long as is_deleted holds 1.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.restoreFromTrashStatement.release(_stmt);
    }
  }

  /**
   * Deletes never-uploaded masters whose attr has file_id 0. Run vacuum first so that attrs with
   * no files already carry that 0.
   */
  @Override
  public void clearSearch() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteOrphanMasterStatement.acquire();
    this.database.beginTransaction();
    try {
      // Only masters are removed, and their attr rows stay until clearTemp finds them
      // unreferenced. A full cleanup after local files disappear therefore runs countByLocalIds,
      // then resetUploads, then this, then clearTemp.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteOrphanMasterStatement.release(_stmt);
    }
  }

  /**
   * Re-points each attr at one of its own local files when its current file_id is not among them.
   */
  @Override
  public void clearGroups() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.relinkFileStatement.acquire();
    this.database.beginTransaction();
    try {
      // Attrs with no local file are skipped here and left to resetUploads. Attrs at file_id 0
      // that have gained a file are relinked, as long as 0 is not among their files' ids.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.relinkFileStatement.release(_stmt);
    }
  }

  /**
   * Unlinks attrs that have no local file left. No SQLite VACUUM is run.
   */
  @Override
  public void resetUploads() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.clearFileLinkStatement.acquire();
    this.database.beginTransaction();
    try {
      // After clearLocalFileTable, this sets every attr to file_id 0, so a following clearSearch
      // deletes every never-uploaded master.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.clearFileLinkStatement.release(_stmt);
    }
  }

  /**
   * Deletes attrs that no master references.
   */
  @Override
  public void clearTemp() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteOrphanAttrStatement.acquire();
    this.database.beginTransaction();
    try {
      // local_file rows are not touched. Files of a deleted attr keep an attr_id_f that names no
      // attr, and getLocalFileWithChecksum then returns them with a null checksum.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteOrphanAttrStatement.release(_stmt);
    }
  }

  /**
   * Deletes every photo_master row. Attrs and files stay, and a later resetSync then removes every
   * attr, since none is referenced any more.
   */
  @Override
  public void clearOrphans() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteAllMasterStatement.acquire();
    this.database.beginTransaction();
    try {
      // Masters in the timeline, in trash or in neither are all removed, uploaded or not.
      // Observers of photo_master, such as observeAll, observePhotosInRange and observeCount,
      // re-run after the commit and emit empty lists or 0.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAllMasterStatement.release(_stmt);
    }
  }

  /**
   * Deletes every photo_attr row. Masters and files keep their now dangling ids.
   */
  @Override
  public void clearAttrTable() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteAllAttrStatement.acquire();
    this.database.beginTransaction();
    try {
      // After this, the LEFT JOIN reads find no attr, so is_bucket_enabled_a is NULL and the
      // timeline keeps only uploaded masters. With a media filter set, getPagedPhotosDesc shows
      // nothing, and getBackendItem, an inner join, returns null for every backend id.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAllAttrStatement.release(_stmt);
    }
  }

  /**
   * Deletes every local_file row. Attrs keep their cached file columns until vacuum runs.
   */
  @Override
  public void clearLocalFileTable() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteAllFileStatement.acquire();
    this.database.beginTransaction();
    try {
      // After this, getAllIds returns an empty list, clearGroups finds no attr to relink, and
      // resetUploads sets every attr to file_id 0.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAllFileStatement.release(_stmt);
    }
  }

  /**
   * Deletes every row of the upload table.
   */
  @Override
  public void clearUploadTable() {
    this.database.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteAllUploadStatement.acquire();
    this.database.beginTransaction();
    try {
      // No observable in this class lists the upload table, so none of them re-runs because of
      // this delete.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAllUploadStatement.release(_stmt);
    }
  }

  /**
   * Paged timeline without the photo_filter filters. getPagedPhotosDesc is the filtered variant
   * with the same columns and order.
   */
  @Override
  public PagingSource<Integer, TimelineItemDto> getPagedPhotos() {
    // Timeline query. The LEFT JOIN keeps masters that have no attr row. For those,
    // is_bucket_enabled_a is NULL, so they pass only when backend_id is set. A never-uploaded
    // master shows only while its attr is in an enabled bucket. Rows come newest created_orig_at
    // first. Unlike getPagedPhotosDesc, photo_filter is not applied.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            size,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "        ORDER BY created_orig_at DESC \n    ", 0);
    // One query object is shared by every paging source this factory creates.
    // LimitOffsetDataSource runs it with a LIMIT and OFFSET for each page and counts its rows to
    // know the total. invoke() builds one PagingSource for each call of this method, so each fresh
    // source after an invalidation comes from calling the method again.
    return new DataSource.Factory<Integer, TimelineItemDto>() {
      public androidx.room.paging.LimitOffsetDataSource<TimelineItemDto> createPagingSource() {
        // The table names given here are the ones watched for changes. A write to photo_master or
        // photo_attr invalidates the source, and paging then loads again from a new source.
        return new androidx.room.paging.LimitOffsetDataSource<TimelineItemDto>(PhotoMasterDaoImpl.this.database, _statement, false, false, "photo_master", "photo_attr") {
          @Override
          protected List<TimelineItemDto> convertRows(Cursor cursor) {
            final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "photo_autoid");
            final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "backend_id");
            final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "created_orig_at");
            final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
            final int _cursorIndexOfWidth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "width");
            final int _cursorIndexOfHeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "height");
            final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "preview_url");
            final int _cursorIndexOfSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "small_url");
            final int _cursorIndexOfMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "middle_url");
            final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "size");
            final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
            final int _cursorIndexOfFileLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "file_local_id");
            final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "upload_status");
            final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(cursor.getCount());
            while(cursor.moveToNext()) {
              final TimelineItemDto _item;
              final long _tmpPhotoAutoid;
              _tmpPhotoAutoid = cursor.getLong(_cursorIndexOfPhotoAutoid);
              final String _tmpBackendId;
              // backend_id is null for a never-uploaded master, and that is how a timeline row of
              // that kind can be told apart from an uploaded one.
              if (cursor.isNull(_cursorIndexOfBackendId)) {
                _tmpBackendId = null;
              } else {
                _tmpBackendId = cursor.getString(_cursorIndexOfBackendId);
              }
              final Long _tmpUserId;
              if (cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
              } else {
                _tmpUserId = cursor.getLong(_cursorIndexOfUserId);
              }
              final long _tmpCreatedOrigAt;
              _tmpCreatedOrigAt = cursor.getLong(_cursorIndexOfCreatedOrigAt);
              final Long _tmpUpdatedAt;
              if (cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmpUpdatedAt = null;
              } else {
                _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
              }
              final String _tmpDescription;
              if (cursor.isNull(_cursorIndexOfDescription)) {
                _tmpDescription = null;
              } else {
                _tmpDescription = cursor.getString(_cursorIndexOfDescription);
              }
              final String _tmpMediaType;
              if (cursor.isNull(_cursorIndexOfMediaType)) {
                _tmpMediaType = null;
              } else {
                _tmpMediaType = cursor.getString(_cursorIndexOfMediaType);
              }
              final int _tmpWidth;
              // width, height and size are read as primitives. So a master with no attr row comes
              // back with numbers here rather than null, while the attr's string columns come back
              // null.
              _tmpWidth = cursor.getInt(_cursorIndexOfWidth);
              final int _tmpHeight;
              _tmpHeight = cursor.getInt(_cursorIndexOfHeight);
              final String _tmpPreviewUrl;
              if (cursor.isNull(_cursorIndexOfPreviewUrl)) {
                _tmpPreviewUrl = null;
              } else {
                _tmpPreviewUrl = cursor.getString(_cursorIndexOfPreviewUrl);
              }
              final String _tmpSmallUrl;
              if (cursor.isNull(_cursorIndexOfSmallUrl)) {
                _tmpSmallUrl = null;
              } else {
                _tmpSmallUrl = cursor.getString(_cursorIndexOfSmallUrl);
              }
              final String _tmpMiddleUrl;
              if (cursor.isNull(_cursorIndexOfMiddleUrl)) {
                _tmpMiddleUrl = null;
              } else {
                _tmpMiddleUrl = cursor.getString(_cursorIndexOfMiddleUrl);
              }
              final long _tmpSize;
              _tmpSize = cursor.getLong(_cursorIndexOfSize);
              final String _tmpFilePath;
              if (cursor.isNull(_cursorIndexOfFilePath)) {
                _tmpFilePath = null;
              } else {
                _tmpFilePath = cursor.getString(_cursorIndexOfFilePath);
              }
              // file_local_id is null for a master with no attr row and for an attr that
              // resetUploads left unlinked.
              final Long _tmpFileLocalId;
              if (cursor.isNull(_cursorIndexOfFileLocalId)) {
                _tmpFileLocalId = null;
              } else {
                _tmpFileLocalId = cursor.getLong(_cursorIndexOfFileLocalId);
              }
              final String _tmpUploadStatus;
              if (cursor.isNull(_cursorIndexOfUploadStatus)) {
                _tmpUploadStatus = null;
              } else {
                _tmpUploadStatus = cursor.getString(_cursorIndexOfUploadStatus);
              }
              // The constructor takes the 16 values in the same order as the SELECT. Adding a
              // column means changing the SQL, the index lookups and this call together.
              _item = new TimelineItemDto(_tmpPhotoAutoid,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpSize,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
              _result.add(_item);
            }
            return _result;
          }
        };
      }

      // Called by the paging layer, it returns a new source each time over the same shared query.
      @Override
      public DataSource create() {
        return createPagingSource();
      }
    }.asPagingSourceFactory().invoke();
  }

  @Override
  public io.reactivex.Observable<List<TimelineItemDto>> observePhotosInRange(final long fromCreateAt,
      final long toCreateAt) {
    // Same rows and order as getPagedPhotos, limited to created_orig_at between the two bounds,
    // both inclusive. For example, from 1000 and to 2000 includes rows at exactly 1000 and at
    // exactly 2000. A from greater than to yields an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            size,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "            AND\n"
            + "            created_orig_at >= ?\n"
            + "            AND\n"
            + "            created_orig_at <= ?\n"
            + "        ORDER BY created_orig_at DESC \n    ", 2);
    // fromCreateAt fills index 1, the lower bound, and toCreateAt fills index 2, the upper bound.
    // The values are bound once, so a different range needs a new call and a new observable.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromCreateAt);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toCreateAt);
    // call() re-runs and a new list is emitted whenever photo_master or photo_attr changes. The
    // false argument means the query is not run inside a transaction.
    return RxRoom.createObservable(this.database, false, new String[]{"photo_master","photo_attr"}, new Callable<List<TimelineItemDto>>() {
      @Override
      public List<TimelineItemDto> call() throws Exception {
        // Each emission opens its own cursor and closes it in finally, while the bound query stays
        // shared across emissions.
        final Cursor _cursor = androidx.room.util.DBUtil.query(PhotoMasterDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
          final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
          final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
          final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
          final int _cursorIndexOfWidth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
          final int _cursorIndexOfSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
          final int _cursorIndexOfMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
          final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
          final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
          // When no row is in range, the list is empty rather than null.
          final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TimelineItemDto _item;
            final long _tmpPhotoAutoid;
            _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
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
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            }
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpPreviewUrl;
            if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
            }
            final String _tmpSmallUrl;
            if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
            }
            final String _tmpMiddleUrl;
            if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
            }
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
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
            final String _tmpUploadStatus;
            if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
            }
            _item = new TimelineItemDto(_tmpPhotoAutoid,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpSize,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Not done at the end of call(), because the same bound statement is reused every time
        // call() runs for this observable.
        _statement.release();
      }
    });
  }

  @Override
  public PagingSource<Integer, TimelineItemDto> getPagedPhotosDesc() {
    // Two extra filters come from the first row of photo_filter. is_uploaded 1 keeps only uploaded
    // rows, 0 keeps only never-uploaded rows, and NULL keeps both through ELSE 1. An empty
    // photo_filter also gives NULL and so filters nothing. A non-null photo_filter.media_type
    // keeps only rows with that media_type. This also drops masters with no attr row, because
    // their joined media_type is NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            size,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "            AND CASE (SELECT is_uploaded FROM photo_filter LIMIT 1)\n"
            + "                WHEN 1 THEN backend_id IS NOT NULL\n"
            + "                WHEN 0 THEN backend_id IS NULL \n"
            + "                ELSE 1\n"
            + "                END\n"
            + "            AND CASE\n"
            + "                WHEN (SELECT photo_filter.media_type FROM photo_filter LIMIT 1) IS NOT NULL\n"
            + "                    THEN media_type = (SELECT photo_filter.media_type FROM photo_filter LIMIT 1)\n"
            + "                ELSE 1\n"
            + "                END\n"
            + "        ORDER BY created_orig_at DESC \n    ", 0);
    // Example: with a photo_filter row of is_uploaded 0 and media_type NULL, uploaded masters fail
    // the first CASE and every media type passes the second, so the pages hold only never-uploaded
    // masters in enabled buckets.
    return new DataSource.Factory<Integer, TimelineItemDto>() {
      public androidx.room.paging.LimitOffsetDataSource<TimelineItemDto> createPagingSource() {
        // The table names here must cover every table the query reads. photo_filter is listed
        // because both CASE filters read it.
        return new androidx.room.paging.LimitOffsetDataSource<TimelineItemDto>(PhotoMasterDaoImpl.this.database, _statement, false, false, "photo_master", "photo_attr", "photo_filter") {
          @Override
          protected List<TimelineItemDto> convertRows(Cursor cursor) {
            // The unqualified media_type compared in the second CASE is photo_attr's column,
            // because photo_filter appears only inside subqueries. Those subqueries use LIMIT 1
            // with no ORDER BY, so with more than one photo_filter row the query does not fix
            // which row is read.
            final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "photo_autoid");
            final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "backend_id");
            final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "created_orig_at");
            final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
            final int _cursorIndexOfWidth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "width");
            final int _cursorIndexOfHeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "height");
            final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "preview_url");
            final int _cursorIndexOfSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "small_url");
            final int _cursorIndexOfMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "middle_url");
            final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "size");
            final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
            final int _cursorIndexOfFileLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "file_local_id");
            final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "upload_status");
            final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(cursor.getCount());
            while(cursor.moveToNext()) {
              final TimelineItemDto _item;
              final long _tmpPhotoAutoid;
              _tmpPhotoAutoid = cursor.getLong(_cursorIndexOfPhotoAutoid);
              final String _tmpBackendId;
              if (cursor.isNull(_cursorIndexOfBackendId)) {
                _tmpBackendId = null;
              } else {
                _tmpBackendId = cursor.getString(_cursorIndexOfBackendId);
              }
              final Long _tmpUserId;
              if (cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
              } else {
                _tmpUserId = cursor.getLong(_cursorIndexOfUserId);
              }
              final long _tmpCreatedOrigAt;
              _tmpCreatedOrigAt = cursor.getLong(_cursorIndexOfCreatedOrigAt);
              final Long _tmpUpdatedAt;
              if (cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmpUpdatedAt = null;
              } else {
                _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
              }
              final String _tmpDescription;
              if (cursor.isNull(_cursorIndexOfDescription)) {
                _tmpDescription = null;
              } else {
                _tmpDescription = cursor.getString(_cursorIndexOfDescription);
              }
              final String _tmpMediaType;
              if (cursor.isNull(_cursorIndexOfMediaType)) {
                _tmpMediaType = null;
              } else {
                _tmpMediaType = cursor.getString(_cursorIndexOfMediaType);
              }
              final int _tmpWidth;
              _tmpWidth = cursor.getInt(_cursorIndexOfWidth);
              final int _tmpHeight;
              _tmpHeight = cursor.getInt(_cursorIndexOfHeight);
              final String _tmpPreviewUrl;
              if (cursor.isNull(_cursorIndexOfPreviewUrl)) {
                _tmpPreviewUrl = null;
              } else {
                _tmpPreviewUrl = cursor.getString(_cursorIndexOfPreviewUrl);
              }
              final String _tmpSmallUrl;
              if (cursor.isNull(_cursorIndexOfSmallUrl)) {
                _tmpSmallUrl = null;
              } else {
                _tmpSmallUrl = cursor.getString(_cursorIndexOfSmallUrl);
              }
              final String _tmpMiddleUrl;
              if (cursor.isNull(_cursorIndexOfMiddleUrl)) {
                _tmpMiddleUrl = null;
              } else {
                _tmpMiddleUrl = cursor.getString(_cursorIndexOfMiddleUrl);
              }
              final long _tmpSize;
              _tmpSize = cursor.getLong(_cursorIndexOfSize);
              final String _tmpFilePath;
              if (cursor.isNull(_cursorIndexOfFilePath)) {
                _tmpFilePath = null;
              } else {
                _tmpFilePath = cursor.getString(_cursorIndexOfFilePath);
              }
              final Long _tmpFileLocalId;
              if (cursor.isNull(_cursorIndexOfFileLocalId)) {
                _tmpFileLocalId = null;
              } else {
                _tmpFileLocalId = cursor.getLong(_cursorIndexOfFileLocalId);
              }
              final String _tmpUploadStatus;
              if (cursor.isNull(_cursorIndexOfUploadStatus)) {
                _tmpUploadStatus = null;
              } else {
                _tmpUploadStatus = cursor.getString(_cursorIndexOfUploadStatus);
              }
              // The mapping here is the same as in getPagedPhotos, so both paging sources give
              // TimelineItemDto values of the same shape.
              _item = new TimelineItemDto(_tmpPhotoAutoid,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpSize,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
              _result.add(_item);
            }
            return _result;
          }
        };
      }

      @Override
      public DataSource create() {
        return createPagingSource();
      }
    }.asPagingSourceFactory().invoke();
  }

  @Override
  public PhotoMasterEntity getMasterById(long photoAutoid) {
    // Looks up one master by photo_autoid, whether it is uploaded or not and whether it is in the
    // timeline, in trash or in neither. The query and its binding live only for this call and are
    // released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM photo_master WHERE photo_autoid = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, photoAutoid);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final PhotoMasterEntity _result;
      // Reads only the first row and returns null when no master has this id.
      if (_cursor.moveToFirst()) {
        final long _tmpPhotoAutoid;
        _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
        final long _tmpAttrIdP;
        _tmpAttrIdP = _cursor.getLong(_cursorIndexOfAttrIdP);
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
        final String _tmpSmallUrl;
        if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
          _tmpSmallUrl = null;
        } else {
          _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
        }
        final String _tmpMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
          _tmpMiddleUrl = null;
        } else {
          _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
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
        final boolean _tmpBackendIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
        // A flag reads as true for any non-zero stored value, which matches how the queries test
        // is_deleted != 0 and is_bucket_enabled_a != 0.
        _tmpBackendIsExist = _tmp != 0;
        final boolean _tmpBackendTrashIsExist;
        final int _tmpTrashFlag;
        _tmpTrashFlag = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
        _tmpBackendTrashIsExist = _tmpTrashFlag != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmpDeletedFlag;
        _tmpDeletedFlag = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmpDeletedFlag != 0;
        // The 18 constructor arguments follow the table's column order, the same order the insert
        // and update adapters bind.
        _result = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PhotoMasterWithChecksumDto getBackendItem(String backendId) {
    // This is an inner JOIN, unlike the LEFT JOINs elsewhere. A master with this backend_id but no
    // matching attr row yields null. A null backendId binds NULL, and backend_id = NULL is never
    // true, so the result is then null as well.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT photo_master.*, photo_attr.checksum\n"
            + "        FROM photo_master JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE backend_id = ?\n    ", 1);
    int _argIndex = 1;
    if (backendId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, backendId);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      // checksum is the only photo_attr column this query returns. It sits beside the master's own
      // columns in the row.
      final int _cursorIndexOfChecksum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final PhotoMasterWithChecksumDto _result;
      // Only the first row is read. If several masters carry the same backend id, the query does
      // not decide which one is returned.
      if (_cursor.moveToFirst()) {
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final PhotoMasterEntity _tmpMaster;
        // The master entity is only built when at least one of its columns is set.
        if (! (_cursor.isNull(_cursorIndexOfPhotoAutoid) && _cursor.isNull(_cursorIndexOfAttrIdP) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfSmallUrl) && _cursor.isNull(_cursorIndexOfMiddleUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendIsExist) && _cursor.isNull(_cursorIndexOfBackendTrashIsExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted))) {
          // backend_id matched the bound value, so it is never NULL in a returned row. The
          // all-NULL test above therefore always fails and the master entity is always built here.
          final long _tmpPhotoAutoid;
          _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
          final long _tmpAttrIdP;
          _tmpAttrIdP = _cursor.getLong(_cursorIndexOfAttrIdP);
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
          final String _tmpSmallUrl;
          if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
            _tmpSmallUrl = null;
          } else {
            _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
          }
          final String _tmpMiddleUrl;
          if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
            _tmpMiddleUrl = null;
          } else {
            _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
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
          final boolean _tmpBackendIsExist;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
          _tmpBackendIsExist = _tmp != 0;
          final boolean _tmpBackendTrashIsExist;
          final int _tmpTrashFlag;
          _tmpTrashFlag = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
          _tmpBackendTrashIsExist = _tmpTrashFlag != 0;
          final String _tmpUploadStatus;
          if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
          }
          final boolean _tmpIsDeleted;
          final int _tmpDeletedFlag;
          _tmpDeletedFlag = _cursor.getInt(_cursorIndexOfIsDeleted);
          _tmpIsDeleted = _tmpDeletedFlag != 0;
          _tmpMaster = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted);
        } else {
          _tmpMaster = null;
        }
        // The DTO pairs the master with its attr's checksum. The checksum is null when the attr
        // has none stored.
        _result = new PhotoMasterWithChecksumDto(_tmpMaster,_tmpChecksum);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PhotoMasterEntity findMaster(long attrId) {
    // Matches any master with this attr id, whether uploaded or not, and returns the first row
    // only. Returns null when there is none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM photo_master WHERE attr_id_p = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final PhotoMasterEntity _result;
      // With several masters on one attr, which getUploadStatus reports as a count above 1, the
      // row returned is the first the cursor yields, because the query sets no order.
      if (_cursor.moveToFirst()) {
        final long _tmpPhotoAutoid;
        _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
        final long _tmpAttrIdP;
        _tmpAttrIdP = _cursor.getLong(_cursorIndexOfAttrIdP);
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
        final String _tmpSmallUrl;
        if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
          _tmpSmallUrl = null;
        } else {
          _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
        }
        final String _tmpMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
          _tmpMiddleUrl = null;
        } else {
          _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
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
        final boolean _tmpBackendIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
        _tmpBackendIsExist = _tmp != 0;
        final boolean _tmpBackendTrashIsExist;
        final int _tmpTrashFlag;
        _tmpTrashFlag = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
        _tmpBackendTrashIsExist = _tmpTrashFlag != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmpDeletedFlag;
        _tmpDeletedFlag = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmpDeletedFlag != 0;
        _result = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PhotoMasterEntity getMasterByLocalId(long attrId) {
    // Narrows findMaster to masters that were never uploaded. An uploaded master for the same attr
    // yields null here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM photo_master\n"
            + "        WHERE\n"
            + "            backend_id IS NULL\n"
            + "        AND\n"
            + "            attr_id_p = ?\n    ", 1);
    int _argIndex = 1;
    // attrId is compared with attr_id_p, so it is an attr_autoid and not a local_file id or a
    // media store id.
    _statement.bindLong(_argIndex, attrId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final PhotoMasterEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpPhotoAutoid;
        _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
        final long _tmpAttrIdP;
        _tmpAttrIdP = _cursor.getLong(_cursorIndexOfAttrIdP);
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
        final String _tmpSmallUrl;
        if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
          _tmpSmallUrl = null;
        } else {
          _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
        }
        final String _tmpMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
          _tmpMiddleUrl = null;
        } else {
          _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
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
        final boolean _tmpBackendIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
        _tmpBackendIsExist = _tmp != 0;
        final boolean _tmpBackendTrashIsExist;
        final int _tmpTrashFlag;
        _tmpTrashFlag = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
        _tmpBackendTrashIsExist = _tmpTrashFlag != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmpDeletedFlag;
        _tmpDeletedFlag = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmpDeletedFlag != 0;
        _result = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // True when no uploaded master row references the given attribute row.
  @Override
  public boolean isNotUploaded(long attrIdP) {
    // Example: attr 4 with only a never-uploaded master gives true, attr 4 with an uploaded master
    // gives false, and attr 4 with no master at all gives true.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT NOT EXISTS (\n"
            + "        SELECT 1 FROM photo_master\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "        AND\n"
            + "            attr_id_p = ?\n"
            + "        )\n    ", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrIdP);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final boolean _result;
      // SELECT NOT EXISTS returns one row holding 1 or 0, so the result is read from column 0.
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // SELECT NOT EXISTS always yields one row, so this query does not take the false branch.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getUploadStatus(long attrId) {
    // Returns the number of masters, uploaded or not, that point at the attr. This is 0 when there
    // are none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM photo_master WHERE attr_id_p = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even when nothing matches, so the result here is the count itself,
      // 0 included.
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

  @Override
  public int countPhotos() {
    // Counts uploaded photos in the timeline. Never-uploaded masters are not counted, even though
    // the paged timeline can show them.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM photo_master \n"
            + "        WHERE backend_id IS NOT NULL\n"
            + "        AND is_deleted = 0\n    ", 0);
    // is_deleted = 0 matches only rows stored as exactly 0, and every write in this class stores
    // false that way.
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _result;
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

  @Override
  public int countPending() {
    // Counts uploaded rows in trash, meaning out of the timeline with deleted_at above 0. Rows
    // taken out by deleteByBackendIdList have deleted_at 0 and are not counted.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM photo_master \n"
            + "        WHERE backend_id IS NOT NULL\n"
            + "            AND is_deleted = 1\n"
            + "            AND deleted_at > 0  -- photo is in trash\n    ", 0);
    // Example: rows 5 and 6 from the trash sweep example both count here before deleteAllAttrs,
    // and only row 5 counts after it.
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _result;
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

  @Override
  public io.reactivex.Observable<List<TimelineItemDto>> observeAll() {
    // Because of LIMIT 1, the list holds at most the single newest uploaded timeline photo and is
    // empty when there is none. Never-uploaded masters are excluded.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            size,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND\n"
            + "            is_deleted = 0\n"
            + "        ORDER BY created_orig_at DESC\n"
            + "        LIMIT 1\n    ", 0);
    // A new list is emitted whenever photo_master or photo_attr changes, each time holding the
    // newest uploaded photo as it stands then. A change that leaves that photo the same still
    // produces an emission.
    return RxRoom.createObservable(this.database, false, new String[]{"photo_master","photo_attr"}, new Callable<List<TimelineItemDto>>() {
      @Override
      public List<TimelineItemDto> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(PhotoMasterDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
          final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
          final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
          final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
          final int _cursorIndexOfWidth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfPreviewUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
          final int _cursorIndexOfSmallUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
          final int _cursorIndexOfMiddleUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
          final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
          final int _cursorIndexOfUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
          // The list is sized from the cursor and holds zero elements or one.
          final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TimelineItemDto _item;
            final long _tmpPhotoAutoid;
            _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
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
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            }
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpPreviewUrl;
            if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
            }
            final String _tmpSmallUrl;
            if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
            }
            final String _tmpMiddleUrl;
            if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
            }
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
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
            final String _tmpUploadStatus;
            if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
            }
            _item = new TimelineItemDto(_tmpPhotoAutoid,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpSize,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
            _result.add(_item);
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

  @Override
  public io.reactivex.Observable<Integer> observeCountByAlbum(final String mediaType) {
    // media_type comes from photo_attr through the LEFT JOIN, so masters without an attr never
    // match. A null mediaType binds NULL and counts nothing.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n"
            + "        SELECT COUNT(*) FROM photo_master \n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND is_deleted = 0\n"
            + "            AND media_type = ?\n    ", 1);
    // Example: for "video", three uploaded timeline rows whose attr says video, plus one such row
    // out of the timeline, emit 3.
    int _argIndex = 1;
    if (mediaType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mediaType);
    }
    // The count is taken again on every change to photo_master or photo_attr. photo_filter is not
    // read here, so the count ignores the timeline filter.
    return RxRoom.createObservable(this.database, false, new String[]{"photo_master","photo_attr"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(PhotoMasterDaoImpl.this.database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // COUNT(*) always yields one row, so the count is 0 rather than a missing value when
            // nothing matches.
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

  @Override
  public io.reactivex.Observable<Integer> observeCount() {
    // Counts uploaded rows out of the timeline whatever their deleted_at. So it also includes rows
    // that countPending leaves out.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n"
            + "        SELECT COUNT(*) FROM photo_master \n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND is_deleted = 1\n    ", 0);
    // Example: rows 5 and 6 from the trash sweep, plus a row taken out by deleteByBackendIdList
    // with deleted_at 0, give 3 here and 2 from countPending.
    return RxRoom.createObservable(this.database, false, new String[]{"photo_master","photo_attr"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(PhotoMasterDaoImpl.this.database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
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

  @Override
  public io.reactivex.Observable<List<MonthSectionDto>> observeGroups() {
    // Gives one row per local-time calendar month of created_orig_at, under the same filters as
    // getPagedPhotosDesc. created_orig_at in each row is the month's newest timestamp plus 1. For
    // example, a month whose newest photo is at 1700000000000 reports 1700000000001. Timestamps
    // are in milliseconds, and integer division by 1000 turns them into seconds for 'unixepoch'.
    // So 1700000000000 and 1700000000999 both map to second 1700000000. header_year is the year of
    // the month's newest photo in local time. Because grouping uses 'localtime', the same rows can
    // fall into different months under different device time zones.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n"
            + "        SELECT\n"
            + "            max(created_orig_at + 1) AS created_orig_at,\n"
            + "            count(*) AS photo_count,\n"
            + "            strftime('%Y', datetime(max(created_orig_at)/1000, 'unixepoch', 'localtime')) AS header_year\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "            AND CASE (SELECT is_uploaded FROM photo_filter LIMIT 1)\n"
            + "                WHEN 1 THEN backend_id IS NOT NULL\n"
            + "                WHEN 0 THEN backend_id IS NULL \n"
            + "                ELSE 1\n"
            + "                END\n"
            + "            AND CASE\n"
            + "                WHEN (SELECT photo_filter.media_type FROM photo_filter LIMIT 1) IS NOT NULL\n"
            + "                    THEN media_type = (SELECT photo_filter.media_type FROM photo_filter LIMIT 1)\n"
            + "                ELSE 1\n"
            + "                END \n"
            + "        GROUP BY strftime('%Y-%m', datetime(created_orig_at/1000, 'unixepoch', 'localtime')) \n    ", 0);
    // photo_filter is listed along with the photo tables because the filters read it.
    return RxRoom.createObservable(this.database, false, new String[]{"photo_master","photo_attr","photo_filter"}, new Callable<List<MonthSectionDto>>() {
      // The groups come in whatever order SQLite's GROUP BY yields, because the query sets no
      // ORDER BY on them.
      @Override
      public List<MonthSectionDto> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(PhotoMasterDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfCreatedOrigAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
          final int _cursorIndexOfPhotoCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
          final int _cursorIndexOfHeaderYear = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "header_year");
          final List<MonthSectionDto> _result = new ArrayList<MonthSectionDto>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MonthSectionDto _item;
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
            final int _tmpPhotoCount;
            // photo_count counts the rows that the month's filters kept. These are the same rows
            // getPagedPhotosDesc would page for that month under the same photo_filter row.
            _tmpPhotoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
            final String _tmpHeaderYear;
            if (_cursor.isNull(_cursorIndexOfHeaderYear)) {
              _tmpHeaderYear = null;
            } else {
              // header_year is the year as a string from strftime('%Y'), and it is null only if
              // strftime could not format the value.
              _tmpHeaderYear = _cursor.getString(_cursorIndexOfHeaderYear);
            }
            _item = new MonthSectionDto(_tmpCreatedOrigAt,_tmpPhotoCount,_tmpHeaderYear);
            _result.add(_item);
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

  @Override
  public PhotoAttrEntity getAttrByBackendId(String checksum) {
    // The lookup is by checksum. A null checksum binds NULL, which matches no row. If several
    // attrs share a checksum, only the first row is returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM photo_attr WHERE checksum = ?", 1);
    int _argIndex = 1;
    if (checksum == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, checksum);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfAttrAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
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
      final int _cursorIndexOfIsBucketEnabledA = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final PhotoAttrEntity _result;
      // The whole attr is returned, file columns included, so a caller can reach the chosen local
      // file of a photo from its checksum.
      if (_cursor.moveToFirst()) {
        final long _tmpAttrAutoid;
        _tmpAttrAutoid = _cursor.getLong(_cursorIndexOfAttrAutoid);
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
        final boolean _tmpIsBucketEnabledA;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabledA);
        _tmpIsBucketEnabledA = _tmp != 0;
        _result = new PhotoAttrEntity(_tmpAttrAutoid,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabledA);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PhotoAttrEntity getAttr(long attrId) {
    // Looks up one attr by attr_autoid, the same id that masters hold in attr_id_p and files hold
    // in attr_id_f. The result is null when no attr has that id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM photo_attr WHERE attr_autoid = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfAttrAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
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
      final int _cursorIndexOfIsBucketEnabledA = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final PhotoAttrEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAttrAutoid;
        _tmpAttrAutoid = _cursor.getLong(_cursorIndexOfAttrAutoid);
        final long _tmpFileId;
        // file_id is read as a primitive, so an attr that resetUploads unlinked reads 0 here, and
        // so would a NULL.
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
        final boolean _tmpIsBucketEnabledA;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabledA);
        _tmpIsBucketEnabledA = _tmp != 0;
        _result = new PhotoAttrEntity(_tmpAttrAutoid,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabledA);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getAllIds() {
    // Gives one entry per local_file row. Duplicates are kept, a NULL local_id stays null, and the
    // query sets no order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT local_id FROM local_file", 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      // Example: three files with local ids 10, 10 and 11 give [10, 10, 11], in no fixed order.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getRevision(long attrId) {
    // Returns the number of local_file rows linked to the attr, or 0 when there are none. These
    // are the rows relinkFileStatement chooses among.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM local_file WHERE attr_id_f = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row, so 0 comes from the count itself when the attr has no file, not
      // from the else branch.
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

  @Override
  public LocalFileEntity getPhotoExtra(long localId) {
    // Returns the first local_file row with this local_id, or null when there is none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM local_file WHERE local_id = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfFileAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_autoid");
      final int _cursorIndexOfAttrIdF = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_f");
      final int _cursorIndexOfLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfBucketIdF = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id_f");
      final int _cursorIndexOfTakenAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "taken_at");
      final int _cursorIndexOfAddedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "added_at");
      final int _cursorIndexOfModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
      final int _cursorIndexOfIsBucketEnabledF = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      final LocalFileEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpFileAutoid;
        _tmpFileAutoid = _cursor.getLong(_cursorIndexOfFileAutoid);
        final long _tmpAttrIdF;
        _tmpAttrIdF = _cursor.getLong(_cursorIndexOfAttrIdF);
        final long _tmpLocalId;
        // local_id is read as a primitive long, unlike in getAllIds, which keeps a NULL as null. A
        // NULL here would read as 0.
        _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpBucketIdF;
        if (_cursor.isNull(_cursorIndexOfBucketIdF)) {
          _tmpBucketIdF = null;
        } else {
          _tmpBucketIdF = _cursor.getString(_cursorIndexOfBucketIdF);
        }
        final long _tmpTakenAt;
        _tmpTakenAt = _cursor.getLong(_cursorIndexOfTakenAt);
        final long _tmpAddedAt;
        _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
        final long _tmpModifiedAt;
        _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
        final boolean _tmpIsBucketEnabledF;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabledF);
        _tmpIsBucketEnabledF = _tmp != 0;
        _result = new LocalFileEntity(_tmpFileAutoid,_tmpAttrIdF,_tmpLocalId,_tmpPath,_tmpBucketIdF,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpIsBucketEnabledF);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocalFileWithChecksumDto getLocalFileWithChecksum(long localId) {
    // The LEFT JOIN returns the file even when no attr matches its attr_id_f. checksum is then
    // null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT local_file.*, photo_attr.checksum\n"
            + "        FROM local_file LEFT JOIN photo_attr ON local_file.attr_id_f = photo_attr.attr_autoid\n"
            + "        WHERE local_id = ?\n    ", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfFileAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_autoid");
      final int _cursorIndexOfAttrIdF = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_f");
      final int _cursorIndexOfLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfBucketIdF = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id_f");
      final int _cursorIndexOfTakenAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "taken_at");
      final int _cursorIndexOfAddedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "added_at");
      final int _cursorIndexOfModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
      final int _cursorIndexOfIsBucketEnabledF = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      final int _cursorIndexOfChecksum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final LocalFileWithChecksumDto _result;
      if (_cursor.moveToFirst()) {
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final LocalFileEntity _tmpFile;
        // local_id matched the bound number, so it is never NULL in a returned row. The all-NULL
        // test therefore always fails and the file entity is always built, while only checksum can
        // be null because of a missing attr.
        if (! (_cursor.isNull(_cursorIndexOfFileAutoid) && _cursor.isNull(_cursorIndexOfAttrIdF) && _cursor.isNull(_cursorIndexOfLocalId) && _cursor.isNull(_cursorIndexOfPath) && _cursor.isNull(_cursorIndexOfBucketIdF) && _cursor.isNull(_cursorIndexOfTakenAt) && _cursor.isNull(_cursorIndexOfAddedAt) && _cursor.isNull(_cursorIndexOfModifiedAt) && _cursor.isNull(_cursorIndexOfIsBucketEnabledF))) {
          final long _tmpFileAutoid;
          _tmpFileAutoid = _cursor.getLong(_cursorIndexOfFileAutoid);
          final long _tmpAttrIdF;
          _tmpAttrIdF = _cursor.getLong(_cursorIndexOfAttrIdF);
          final long _tmpLocalId;
          _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          final String _tmpBucketIdF;
          if (_cursor.isNull(_cursorIndexOfBucketIdF)) {
            _tmpBucketIdF = null;
          } else {
            _tmpBucketIdF = _cursor.getString(_cursorIndexOfBucketIdF);
          }
          final long _tmpTakenAt;
          _tmpTakenAt = _cursor.getLong(_cursorIndexOfTakenAt);
          final long _tmpAddedAt;
          _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
          final long _tmpModifiedAt;
          _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
          final boolean _tmpIsBucketEnabledF;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabledF);
          _tmpIsBucketEnabledF = _tmp != 0;
          _tmpFile = new LocalFileEntity(_tmpFileAutoid,_tmpAttrIdF,_tmpLocalId,_tmpPath,_tmpBucketIdF,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpIsBucketEnabledF);
        } else {
          _tmpFile = null;
        }
        _result = new LocalFileWithChecksumDto(_tmpFile,_tmpChecksum);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(List<Long> photoAutoIds) {
    this.database.assertNotSuspendingTransaction();
    // Sets backend_is_exist = 1 for the given ids. This is the mark step between clearCache and
    // resetAll. Ids not in the list stay at whatever the reset left.
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master");
    _stringBuilder.append("\n");
    _stringBuilder.append("        SET backend_is_exist = 1");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE photo_autoid IN (");
    // One placeholder is added per list element, and values are bound in list order starting at
    // index 1. The list therefore has to stay within SQLite's host parameter limit. Null elements
    // bind NULL and match no row.
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, photoAutoIds.size());
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on each call because the placeholder count follows the list size.
    // An empty list gives IN (), which SQLite accepts and which matches no row.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : photoAutoIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Ids of rows that are in trash or were never uploaded are set to 1 as well, although neither
    // sweep reads this flag on those rows.
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void markDeletedByIds(List<Long> photoAutoids) {
    this.database.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master");
    _stringBuilder.append("\n");
    // Marks the ids for the trash sweep and takes them out of the timeline in one statement.
    // deleted_at is not changed, so they count as trash only if it is already above 0.
    _stringBuilder.append("        SET backend_trash_is_exist = 1, is_deleted = 1");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE photo_autoid IN (");
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, photoAutoids.size());
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // Compiled on each call for the same reason as in deleteByIds, and an empty list also changes
    // nothing here.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : photoAutoids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Example: after clearExtras, passing [5] keeps row 5, so deleteAllAttrs resets only row 6. A
    // listed row that is still in the timeline leaves it here, because is_deleted is set to 1 in
    // the same statement.
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteByBackendIdList(List<String> backendIds) {
    this.database.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master");
    _stringBuilder.append("\n");
    // Takes the rows out of the timeline with deleted_at 0. This keeps them out of every
    // deleted_at > 0 test, so countPending and both trash steps skip them.
    _stringBuilder.append("        SET is_deleted = 1, deleted_at = 0");
    _stringBuilder.append("\n");
    // The match is on backend_id, so never-uploaded masters, whose backend_id is NULL, are never
    // touched, and a null element matches nothing.
    _stringBuilder.append("        WHERE backend_id IN (");
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, backendIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : backendIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Example: ["a1"] on a row in trash with deleted_at 1700 leaves it with is_deleted 1 and
    // deleted_at 0. The row then drops out of countPending but stays in observeCount.
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteByPhotoIds(List<Long> photoAutoIds) {
    this.database.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    // Only is_deleted changes, and deleted_at and the flags stay as they were. A row whose
    // deleted_at is already above 0 therefore becomes trash as countPending counts it.
    _stringBuilder.append("UPDATE photo_master SET is_deleted = 1 WHERE photo_autoid IN (");
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, photoAutoIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Rows already out of the timeline are set to 1 again with no other change. Never-uploaded
    // masters are taken out as well, because nothing here tests backend_id.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : photoAutoIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Deletes the local file rows with the given local ids and returns how many were removed.
  @Override
  public int countByLocalIds(List<Long> localIds) {
    this.database.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    // Only local_file rows are removed. The attrs they pointed at keep their cached file columns
    // until resetUploads or clearGroups runs.
    _stringBuilder.append("DELETE FROM local_file WHERE local_id IN (");
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, localIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : localIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    this.database.beginTransaction();
    try {
      // Returns how many rows were deleted. Ids with no row, and repeats of an id, add nothing to
      // the count.
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Returns an empty list that cannot be modified.
   */
  public static List<Class<?>> getRequiredConverters() {
    // No converter class is needed, because every column in this class is bound and read with the
    // plain long, double, string and null calls.
    return Collections.emptyList();
  }
}
