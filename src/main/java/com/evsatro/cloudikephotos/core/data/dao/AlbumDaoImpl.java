/*
 * Stores album rows in a Room database and reads them back, either alone or joined with their
 * cover photo and that photo's attributes. Inserts skip rows that collide, updates rewrite rows
 * matched by album_id, and the single-statement writes reuse prepared statements; every write runs
 * inside its own transaction. A mark-and-sweep cycle spans three calls: deleteAll sets is_exist to
 * 0 on every album, albums written afterwards with is_exist true survive, clearLinks drops
 * photo_to_album rows whose album is still 0, and clearCache then deletes those albums. clearLinks
 * must run before clearCache. Reads are a PagingSource over albums that are not hidden_shared, or
 * single lookups by id that return null when no row matches.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.paging.PagingSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.composite.AlbumWithCoverDto;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the abstract AlbumDao by binding entity fields to SQL placeholders and mapping cursor
 * columns back into entities by column name. No type converters are needed because every column
 * maps straight to a String, long, int, double or boolean.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumDaoImpl extends AlbumDao {
  // Every method in the class goes through this database: for transactions, for cursor queries,
  // and as the source the paging data source watches for table changes.
  private final RoomDatabase __db;

  // Builds the INSERT OR IGNORE statement and binds one AlbumEntity per execution. insertAll uses
  // it to write a whole list in one pass.
  private final EntityInsertionAdapter<AlbumEntity> __insertionAdapterOfAlbumEntity;

  // Builds the UPDATE keyed by album_id. updateAll runs it once per entity in its list.
  private final EntityDeletionOrUpdateAdapter<AlbumEntity> __updateAdapterOfAlbumEntity;

  // Resets the is_exist flag on every album instead of removing rows. It is the "mark" half of the
  // cycle that clearLinks and clearCache finish.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_1;

  // Removes every album whose is_exist flag is still 0, meaning it was not re-marked since
  // deleteAll ran.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_2;

  // Removes photo_to_album rows whose album exists and is flagged 0. It relies on the album rows
  // still being present, so it has to run before __preparedStmtOfDeleteAll_2.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_3;

  // Deletes one album row; used by deleteAlbum.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_4;

  // Deletes the links of one album; used by deleteAlbumLinks.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlbum;

  // Removes every album row unconditionally, whatever its is_exist flag, and leaves photo_to_album
  // untouched.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_5;

  // Only wires the adapters and shared statements to the database. Each one holds SQL text and is
  // compiled on first use, so constructing the DAO runs no SQL.
  public AlbumDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // OR IGNORE means a row whose key already exists is left as it was rather than overwritten or
    // raising an error. Changing an album that is already stored therefore has to go through
    // updateAll.
    this.__insertionAdapterOfAlbumEntity = new EntityInsertionAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // The fourteen placeholders are filled by position, so the column order here must stay in
        // step with the bind indexes 1 to 14 below. Adding a column means adding both a name here
        // and a bind call at the matching index.
        return "INSERT OR IGNORE INTO `album` (`album_id`,`cover_id`,`album_created_at`,`album_updated_at`,`album_description`,`album_description_lower`,`album_type`,`photo_count`,`first_photo_created_at`,`last_photo_created_at`,`shared_hash`,`shared_edit`,`shared_link`,`is_exist`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumEntity value) {
        // Nullable String fields are bound as SQL NULL when absent, because binding a Java null
        // string directly is not allowed.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getCoverId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCoverId());
        }
        // Timestamps are primitive longs, so they are bound without a null check. An unset value
        // is stored as whatever number the entity holds, such as 0.
        stmt.bindLong(3, value.getCreatedAt());
        stmt.bindLong(4, value.getUpdatedAt());
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        if (value.getDescriptionLower() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescriptionLower());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
        // The photo count and the first and last photo timestamps are stored as plain integers.
        stmt.bindLong(8, value.getPhotoCount());
        stmt.bindLong(9, value.getFirstPhotoCreatedAt());
        stmt.bindLong(10, value.getLastPhotoCreatedAt());
        if (value.getSharedHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getSharedHash());
        }
        // SQLite has no boolean type, so the shared-for-edit flag is stored as 1 for true and 0
        // for false. The readers below turn any non-zero value back into true.
        final int _tmp;
        _tmp = value.isSharedForEdit() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getSharedLink() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSharedLink());
        }
        final int _tmp_1;
        // is_exist is stored the same way. The mark-and-sweep statements compare it against 0 and
        // 1, so it must stay 0 or 1.
        _tmp_1 = value.isExist() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
      }
    };
    // The update adapter binds the same fourteen columns as the insert and adds one more parameter
    // for the row to match.
    this.__updateAdapterOfAlbumEntity = new EntityDeletionOrUpdateAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement if a constraint fails. An entity whose album_id
        // matches no row updates nothing and raises no error.
        return "UPDATE OR ABORT `album` SET `album_id` = ?,`cover_id` = ?,`album_created_at` = ?,`album_updated_at` = ?,`album_description` = ?,`album_description_lower` = ?,`album_type` = ?,`photo_count` = ?,`first_photo_created_at` = ?,`last_photo_created_at` = ?,`shared_hash` = ?,`shared_edit` = ?,`shared_link` = ?,`is_exist` = ? WHERE `album_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumEntity value) {
        // Bindings 1 to 14 mirror the insertion adapter exactly, so both adapters write identical
        // column values for the same entity.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getCoverId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCoverId());
        }
        stmt.bindLong(3, value.getCreatedAt());
        stmt.bindLong(4, value.getUpdatedAt());
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        if (value.getDescriptionLower() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescriptionLower());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
        stmt.bindLong(8, value.getPhotoCount());
        stmt.bindLong(9, value.getFirstPhotoCreatedAt());
        stmt.bindLong(10, value.getLastPhotoCreatedAt());
        if (value.getSharedHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getSharedHash());
        }
        final int _tmp;
        _tmp = value.isSharedForEdit() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getSharedLink() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSharedLink());
        }
        final int _tmp_1;
        _tmp_1 = value.isExist() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        // Parameter 15 is the WHERE key. Because it is the same id that is bound to column 1,
        // album_id itself never changes through this update. A null id binds NULL, which matches
        // no row because album_id = NULL is never true in SQL.
        if (value.getId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks every album as no longer present. Rows are kept so that a later sync can flip them
        // back before the sweep.
        final String _query = "UPDATE album SET is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE album SET is_exist=1 WHERE album_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_2 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This is the sweep step. Example: three albums are marked 0 by deleteAll and two are then
        // written back with is_exist 1, so this statement deletes one row.
        final String _query = "DELETE FROM album WHERE is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_3 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery yields NOT is_exist for the link's album. With is_exist 0 it gives 1 and
        // the link is deleted. With is_exist 1 it gives 0 and the link is kept. If no album row
        // exists, it gives NULL and the link is kept too. That last case is why this must run
        // while the flagged albums are still present.
        final String _query = "DELETE FROM photo_to_album\n"
                + "        WHERE (SELECT (NOT album.is_exist) FROM album WHERE album.album_id = photo_to_album.album_id_r) \n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_4 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes by exact id only. Photo links for that album stay in photo_to_album until they
        // are removed separately.
        final String _query = "DELETE FROM album WHERE album_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes links directly by album_id_r, without looking at album rows, so it works whether
        // or not the album row still exists.
        final String _query = "DELETE FROM photo_to_album WHERE album_id_r = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_5 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every album with no WHERE clause.
        final String _query = "DELETE FROM album";
        return _query;
      }
    };
  }

  @Override
  public List<Long> insertAll(List<AlbumEntity> photoAlbumEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR IGNORE, a row skipped because of a key conflict comes back as -1 in the list, so
      // callers can tell new albums from ones that already existed. An empty input gives an empty
      // list.
      List<Long> _result = __insertionAdapterOfAlbumEntity.insertAndReturnIdsList(photoAlbumEntities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(List<AlbumEntity> photoAlbumEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple returns how many rows were changed, but this method discards that count.
      // Entities with no matching row are silently skipped.
      __updateAdapterOfAlbumEntity.handleMultiple(photoAlbumEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the base implementation inside a single transaction.
  @Override
  public void clearAlbumContents(String albumId) {
    __db.beginTransaction();
    try {
      super.clearAlbumContents(albumId);
      // Marking success only after the base method returns means an exception from it skips this
      // line, and endTransaction then rolls back everything the base method wrote.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared pool before the transaction starts and is handed back
    // in finally, so it returns to the pool even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of affected rows, which is not used here.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Without a preceding setTransactionSuccessful, for example when execution threw, ending the
      // transaction rolls the change back.
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void clearCache() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll_2.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll_2.release(_stmt);
    }
  }

  @Override
  public void clearLinks() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll_3.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll_3.release(_stmt);
    }
  }

  @Override
  public void deleteAlbum(String albumId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll_4.acquire();
    // Binding happens before the transaction opens. The statement is shared, so the value bound
    // here must not leak to another caller, which is why it is released only in finally.
    if (albumId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, albumId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll_4.release(_stmt);
    }
  }

  @Override
  public void deleteAlbumLinks(String albumId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlbum.acquire();
    if (albumId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, albumId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAlbum.release(_stmt);
    }
  }

  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll_5.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll_5.release(_stmt);
    }
  }

  @Override
  public PagingSource<Integer, AlbumWithCoverDto> getPagedAlbums() {
    // LEFT JOINs keep albums that have no cover or whose cover has no attribute row; the missing
    // side comes back as all-NULL columns. Albums typed hidden_shared are excluded, and the newest
    // album_updated_at comes first. An album whose album_type is NULL is also excluded, because
    // NULL != 'hidden_shared' is not true in SQL.
    final String _sql = "SELECT album.*, photo_master.*, photo_attr.*\n"
            + "        FROM album\n"
            + "            LEFT JOIN photo_master ON album.cover_id = photo_master.backend_id \n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE album.album_type != 'hidden_shared'\n"
            + "        ORDER BY album.album_updated_at DESC\n"
            + "    ";
    // The query takes no arguments. It is not released here because the data source keeps using it
    // for every page it loads.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The older DataSource.Factory is adapted into a PagingSource factory, which is invoked once
    // to produce the returned source.
    return new DataSource.Factory<Integer, AlbumWithCoverDto>() {
      @Override
      public LimitOffsetDataSource<AlbumWithCoverDto> create() {
        // The three table names are the ones the data source watches. A write to album,
        // photo_master or photo_attr invalidates the source so paging reloads.
        return new LimitOffsetDataSource<AlbumWithCoverDto>(__db, _statement, false, false, "album","photo_master","photo_attr") {
          @Override
          protected List<AlbumWithCoverDto> convertRows(Cursor cursor) {
            // Columns are found by name, and getColumnIndexOrThrow throws if one is missing.
            // Renaming a column in an entity without updating these lookups fails at read time,
            // not at build time.
            final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(cursor, "album_id");
            final int _cursorIndexOfCoverId = CursorUtil.getColumnIndexOrThrow(cursor, "cover_id");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_created_at");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_updated_at");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "album_description");
            final int _cursorIndexOfDescriptionLower = CursorUtil.getColumnIndexOrThrow(cursor, "album_description_lower");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "album_type");
            final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
            final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "first_photo_created_at");
            final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_photo_created_at");
            final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(cursor, "shared_hash");
            final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(cursor, "shared_edit");
            final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(cursor, "shared_link");
            final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
            final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(cursor, "photo_autoid");
            final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(cursor, "attr_id_p");
            final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(cursor, "backend_id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            final int _cursorIndexOfCreatedAt_1 = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
            final int _cursorIndexOfUpdatedAt_1 = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(cursor, "deleted_at");
            final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_orig_at");
            final int _cursorIndexOfDescription_1 = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(cursor, "preview_url");
            final int _cursorIndexOfSmallUrl = CursorUtil.getColumnIndexOrThrow(cursor, "small_url");
            final int _cursorIndexOfMiddleUrl = CursorUtil.getColumnIndexOrThrow(cursor, "middle_url");
            final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "client_created_at");
            final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(cursor, "client_modified_at");
            final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "backend_is_exist");
            final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "backend_trash_is_exist");
            final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(cursor, "upload_status");
            final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted");
            final int _cursorIndexOfAttrAutoid = CursorUtil.getColumnIndexOrThrow(cursor, "attr_autoid");
            final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(cursor, "file_id");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
            final int _cursorIndexOfFileLocalId = CursorUtil.getColumnIndexOrThrow(cursor, "file_local_id");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
            final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(cursor, "mime_type");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
            final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(cursor, "checksum");
            final int _cursorIndexOfIsBucketEnabledA = CursorUtil.getColumnIndexOrThrow(cursor, "is_bucket_enabled_a");
            // The list is sized to the page's row count, so adding one DTO per row never grows it.
            final List<AlbumWithCoverDto> _result = new ArrayList<AlbumWithCoverDto>(cursor.getCount());
            while(cursor.moveToNext()) {
              final AlbumEntity _tmpAlbum;
              // The album is built only if at least one of its columns is non-NULL. Otherwise it
              // is left null.
              if (!(cursor.isNull(_cursorIndexOfAlbumId) && cursor.isNull(_cursorIndexOfCoverId) && cursor.isNull(_cursorIndexOfCreatedAt) && cursor.isNull(_cursorIndexOfUpdatedAt) && cursor.isNull(_cursorIndexOfDescription) && cursor.isNull(_cursorIndexOfDescriptionLower) && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfPhotoCount) && cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && cursor.isNull(_cursorIndexOfSharedHash) && cursor.isNull(_cursorIndexOfSharedForEdit) && cursor.isNull(_cursorIndexOfSharedLink) && cursor.isNull(_cursorIndexOfIsExist))) {
                final String _tmpAlbumId;
                if (cursor.isNull(_cursorIndexOfAlbumId)) {
                  _tmpAlbumId = null;
                } else {
                  _tmpAlbumId = cursor.getString(_cursorIndexOfAlbumId);
                }
                final String _tmpCoverId;
                if (cursor.isNull(_cursorIndexOfCoverId)) {
                  _tmpCoverId = null;
                } else {
                  _tmpCoverId = cursor.getString(_cursorIndexOfCoverId);
                }
                final long _tmpCreatedAt;
                // Primitive fields are read without a null check, so a NULL in these columns is
                // not kept as null in the entity.
                _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
                final long _tmpUpdatedAt;
                _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
                final String _tmpDescription;
                if (cursor.isNull(_cursorIndexOfDescription)) {
                  _tmpDescription = null;
                } else {
                  _tmpDescription = cursor.getString(_cursorIndexOfDescription);
                }
                final String _tmpDescriptionLower;
                if (cursor.isNull(_cursorIndexOfDescriptionLower)) {
                  _tmpDescriptionLower = null;
                } else {
                  _tmpDescriptionLower = cursor.getString(_cursorIndexOfDescriptionLower);
                }
                final String _tmpType;
                if (cursor.isNull(_cursorIndexOfType)) {
                  _tmpType = null;
                } else {
                  _tmpType = cursor.getString(_cursorIndexOfType);
                }
                final int _tmpPhotoCount;
                _tmpPhotoCount = cursor.getInt(_cursorIndexOfPhotoCount);
                final long _tmpFirstPhotoCreatedAt;
                _tmpFirstPhotoCreatedAt = cursor.getLong(_cursorIndexOfFirstPhotoCreatedAt);
                final long _tmpLastPhotoCreatedAt;
                _tmpLastPhotoCreatedAt = cursor.getLong(_cursorIndexOfLastPhotoCreatedAt);
                final String _tmpSharedHash;
                if (cursor.isNull(_cursorIndexOfSharedHash)) {
                  _tmpSharedHash = null;
                } else {
                  _tmpSharedHash = cursor.getString(_cursorIndexOfSharedHash);
                }
                final boolean _tmpIsSharedForEdit;
                final int _tmp;
                _tmp = cursor.getInt(_cursorIndexOfSharedForEdit);
                // Any non-zero stored value reads as true, matching the 1/0 written by the
                // adapters.
                _tmpIsSharedForEdit = _tmp != 0;
                final String _tmpSharedLink;
                if (cursor.isNull(_cursorIndexOfSharedLink)) {
                  _tmpSharedLink = null;
                } else {
                  _tmpSharedLink = cursor.getString(_cursorIndexOfSharedLink);
                }
                final boolean _tmpIsExist;
                final int _tmp_1;
                _tmp_1 = cursor.getInt(_cursorIndexOfIsExist);
                _tmpIsExist = _tmp_1 != 0;
                _tmpAlbum = new AlbumEntity(_tmpAlbumId,_tmpCoverId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpDescriptionLower,_tmpType,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpIsExist);
              }  else  {
                _tmpAlbum = null;
              }
              final PhotoMasterEntity _tmpCover;
              // The cover is built only if at least one photo_master column is non-NULL. Example:
              // an album with cover_id NULL matches no photo_master row through the LEFT JOIN, all
              // these columns are NULL, and the cover is null.
              if (!(cursor.isNull(_cursorIndexOfPhotoAutoid) && cursor.isNull(_cursorIndexOfAttrIdP) && cursor.isNull(_cursorIndexOfBackendId) && cursor.isNull(_cursorIndexOfUserId) && cursor.isNull(_cursorIndexOfCreatedAt_1) && cursor.isNull(_cursorIndexOfUpdatedAt_1) && cursor.isNull(_cursorIndexOfDeletedAt) && cursor.isNull(_cursorIndexOfCreatedOrigAt) && cursor.isNull(_cursorIndexOfDescription_1) && cursor.isNull(_cursorIndexOfPreviewUrl) && cursor.isNull(_cursorIndexOfSmallUrl) && cursor.isNull(_cursorIndexOfMiddleUrl) && cursor.isNull(_cursorIndexOfClientCreatedAt) && cursor.isNull(_cursorIndexOfClientModifiedAt) && cursor.isNull(_cursorIndexOfBackendIsExist) && cursor.isNull(_cursorIndexOfBackendTrashIsExist) && cursor.isNull(_cursorIndexOfUploadStatus) && cursor.isNull(_cursorIndexOfIsDeleted))) {
                final long _tmpPhotoAutoid;
                // photo_autoid and attr_id_p are primitive longs and are read directly. Nullable
                // numeric fields such as user_id are read through Long so that NULL stays null.
                _tmpPhotoAutoid = cursor.getLong(_cursorIndexOfPhotoAutoid);
                final long _tmpAttrIdP;
                _tmpAttrIdP = cursor.getLong(_cursorIndexOfAttrIdP);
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
                final Long _tmpCreatedAt_1;
                if (cursor.isNull(_cursorIndexOfCreatedAt_1)) {
                  _tmpCreatedAt_1 = null;
                } else {
                  _tmpCreatedAt_1 = cursor.getLong(_cursorIndexOfCreatedAt_1);
                }
                final Long _tmpUpdatedAt_1;
                if (cursor.isNull(_cursorIndexOfUpdatedAt_1)) {
                  _tmpUpdatedAt_1 = null;
                } else {
                  _tmpUpdatedAt_1 = cursor.getLong(_cursorIndexOfUpdatedAt_1);
                }
                final Long _tmpDeletedAt;
                if (cursor.isNull(_cursorIndexOfDeletedAt)) {
                  _tmpDeletedAt = null;
                } else {
                  _tmpDeletedAt = cursor.getLong(_cursorIndexOfDeletedAt);
                }
                final long _tmpCreatedOrigAt;
                _tmpCreatedOrigAt = cursor.getLong(_cursorIndexOfCreatedOrigAt);
                final String _tmpDescription_1;
                if (cursor.isNull(_cursorIndexOfDescription_1)) {
                  _tmpDescription_1 = null;
                } else {
                  _tmpDescription_1 = cursor.getString(_cursorIndexOfDescription_1);
                }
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
                final Long _tmpClientCreatedAt;
                if (cursor.isNull(_cursorIndexOfClientCreatedAt)) {
                  _tmpClientCreatedAt = null;
                } else {
                  _tmpClientCreatedAt = cursor.getLong(_cursorIndexOfClientCreatedAt);
                }
                final Long _tmpClientModifiedAt;
                if (cursor.isNull(_cursorIndexOfClientModifiedAt)) {
                  _tmpClientModifiedAt = null;
                } else {
                  _tmpClientModifiedAt = cursor.getLong(_cursorIndexOfClientModifiedAt);
                }
                // The three photo flags use the same non-zero-means-true rule as the album flags.
                final boolean _tmpBackendIsExist;
                final int _tmp_2;
                _tmp_2 = cursor.getInt(_cursorIndexOfBackendIsExist);
                _tmpBackendIsExist = _tmp_2 != 0;
                final boolean _tmpBackendTrashIsExist;
                final int _tmp_3;
                _tmp_3 = cursor.getInt(_cursorIndexOfBackendTrashIsExist);
                _tmpBackendTrashIsExist = _tmp_3 != 0;
                final String _tmpUploadStatus;
                if (cursor.isNull(_cursorIndexOfUploadStatus)) {
                  _tmpUploadStatus = null;
                } else {
                  _tmpUploadStatus = cursor.getString(_cursorIndexOfUploadStatus);
                }
                final boolean _tmpIsDeleted;
                final int _tmp_4;
                _tmp_4 = cursor.getInt(_cursorIndexOfIsDeleted);
                _tmpIsDeleted = _tmp_4 != 0;
                _tmpCover = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt_1,_tmpUpdatedAt_1,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription_1,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted);
              }  else  {
                _tmpCover = null;
              }
              final PhotoAttrEntity _tmpCoverAttr;
              // The attribute row is built only if at least one photo_attr column is non-NULL. A
              // cover whose attr_id_p matches no attr_autoid yields a null attribute object while
              // the cover itself is still built.
              if (!(cursor.isNull(_cursorIndexOfAttrAutoid) && cursor.isNull(_cursorIndexOfFileId) && cursor.isNull(_cursorIndexOfFilePath) && cursor.isNull(_cursorIndexOfFileLocalId) && cursor.isNull(_cursorIndexOfMediaType) && cursor.isNull(_cursorIndexOfMimeType) && cursor.isNull(_cursorIndexOfWidth) && cursor.isNull(_cursorIndexOfHeight) && cursor.isNull(_cursorIndexOfLongitude) && cursor.isNull(_cursorIndexOfLatitude) && cursor.isNull(_cursorIndexOfSize) && cursor.isNull(_cursorIndexOfChecksum) && cursor.isNull(_cursorIndexOfIsBucketEnabledA))) {
                final long _tmpAttrAutoid;
                _tmpAttrAutoid = cursor.getLong(_cursorIndexOfAttrAutoid);
                final long _tmpFileId;
                _tmpFileId = cursor.getLong(_cursorIndexOfFileId);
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
                final String _tmpMediaType;
                if (cursor.isNull(_cursorIndexOfMediaType)) {
                  _tmpMediaType = null;
                } else {
                  _tmpMediaType = cursor.getString(_cursorIndexOfMediaType);
                }
                final String _tmpMimeType;
                if (cursor.isNull(_cursorIndexOfMimeType)) {
                  _tmpMimeType = null;
                } else {
                  _tmpMimeType = cursor.getString(_cursorIndexOfMimeType);
                }
                final int _tmpWidth;
                _tmpWidth = cursor.getInt(_cursorIndexOfWidth);
                final int _tmpHeight;
                _tmpHeight = cursor.getInt(_cursorIndexOfHeight);
                final double _tmpLongitude;
                // Coordinates are read as doubles, and size as a long, without null checks, just
                // like the other primitive fields.
                _tmpLongitude = cursor.getDouble(_cursorIndexOfLongitude);
                final double _tmpLatitude;
                _tmpLatitude = cursor.getDouble(_cursorIndexOfLatitude);
                final long _tmpSize;
                _tmpSize = cursor.getLong(_cursorIndexOfSize);
                final String _tmpChecksum;
                if (cursor.isNull(_cursorIndexOfChecksum)) {
                  _tmpChecksum = null;
                } else {
                  _tmpChecksum = cursor.getString(_cursorIndexOfChecksum);
                }
                final boolean _tmpIsBucketEnabled;
                final int _tmp_5;
                _tmp_5 = cursor.getInt(_cursorIndexOfIsBucketEnabledA);
                _tmpIsBucketEnabled = _tmp_5 != 0;
                _tmpCoverAttr = new PhotoAttrEntity(_tmpAttrAutoid,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
              }  else  {
                _tmpCoverAttr = null;
              }
              // One DTO per row. Its cover and attribute parts may each be null, independently of
              // the album part.
              _result.add(new AlbumWithCoverDto(_tmpAlbum,_tmpCover,_tmpCoverAttr));
            }
            return _result;
          }
        };
      }
    }.asPagingSourceFactory().invoke();
  }

  @Override
  public AlbumWithCoverDto getAlbumItem(String albumId) {
    final String _sql = "SELECT album.*, photo_master.*, photo_attr.*\n"
            + "        FROM album\n"
            + "            LEFT JOIN photo_master ON album.cover_id = photo_master.backend_id\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE album.album_id = ?\n"
            + "    ";
    // One bound argument: the album id. A null id binds NULL, which matches no row, so the method
    // returns null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    // Room rejects this blocking call when it is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // Runs the query at once on the calling thread and returns a cursor that must be closed in
    // finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The same name-based column lookups as the paged reader. A missing column throws before any
      // row is read.
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
      final int _cursorIndexOfDescriptionLower = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description_lower");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
      final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
      final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
      final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
      final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
      final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
      final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfAttrAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfIsBucketEnabledA = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final AlbumWithCoverDto _result;
      // Only the first row is mapped. If the joins produce several rows for one album, the rest
      // are ignored.
      if(_cursor.moveToFirst()) {
        final AlbumEntity _tmpAlbum;
        // The per-entity null checks follow the same rules as in convertRows, so a missing cover
        // or missing attributes give null parts, not a null DTO.
        if (!(_cursor.isNull(_cursorIndexOfAlbumId) && _cursor.isNull(_cursorIndexOfCoverId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfDescriptionLower) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPhotoCount) && _cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfSharedHash) && _cursor.isNull(_cursorIndexOfSharedForEdit) && _cursor.isNull(_cursorIndexOfSharedLink) && _cursor.isNull(_cursorIndexOfIsExist))) {
          final String _tmpAlbumId;
          if (_cursor.isNull(_cursorIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
          }
          final String _tmpCoverId;
          if (_cursor.isNull(_cursorIndexOfCoverId)) {
            _tmpCoverId = null;
          } else {
            _tmpCoverId = _cursor.getString(_cursorIndexOfCoverId);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmpDescriptionLower;
          if (_cursor.isNull(_cursorIndexOfDescriptionLower)) {
            _tmpDescriptionLower = null;
          } else {
            _tmpDescriptionLower = _cursor.getString(_cursorIndexOfDescriptionLower);
          }
          final String _tmpType;
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final int _tmpPhotoCount;
          _tmpPhotoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
          final long _tmpFirstPhotoCreatedAt;
          _tmpFirstPhotoCreatedAt = _cursor.getLong(_cursorIndexOfFirstPhotoCreatedAt);
          final long _tmpLastPhotoCreatedAt;
          _tmpLastPhotoCreatedAt = _cursor.getLong(_cursorIndexOfLastPhotoCreatedAt);
          final String _tmpSharedHash;
          if (_cursor.isNull(_cursorIndexOfSharedHash)) {
            _tmpSharedHash = null;
          } else {
            _tmpSharedHash = _cursor.getString(_cursorIndexOfSharedHash);
          }
          final boolean _tmpIsSharedForEdit;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfSharedForEdit);
          _tmpIsSharedForEdit = _tmp != 0;
          final String _tmpSharedLink;
          if (_cursor.isNull(_cursorIndexOfSharedLink)) {
            _tmpSharedLink = null;
          } else {
            _tmpSharedLink = _cursor.getString(_cursorIndexOfSharedLink);
          }
          final boolean _tmpIsExist;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
          _tmpIsExist = _tmp_1 != 0;
          _tmpAlbum = new AlbumEntity(_tmpAlbumId,_tmpCoverId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpDescriptionLower,_tmpType,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpIsExist);
        }  else  {
          _tmpAlbum = null;
        }
        final PhotoMasterEntity _tmpCover;
        if (!(_cursor.isNull(_cursorIndexOfPhotoAutoid) && _cursor.isNull(_cursorIndexOfAttrIdP) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt_1) && _cursor.isNull(_cursorIndexOfUpdatedAt_1) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription_1) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfSmallUrl) && _cursor.isNull(_cursorIndexOfMiddleUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendIsExist) && _cursor.isNull(_cursorIndexOfBackendTrashIsExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted))) {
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
          final Long _tmpCreatedAt_1;
          if (_cursor.isNull(_cursorIndexOfCreatedAt_1)) {
            _tmpCreatedAt_1 = null;
          } else {
            _tmpCreatedAt_1 = _cursor.getLong(_cursorIndexOfCreatedAt_1);
          }
          final Long _tmpUpdatedAt_1;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt_1)) {
            _tmpUpdatedAt_1 = null;
          } else {
            _tmpUpdatedAt_1 = _cursor.getLong(_cursorIndexOfUpdatedAt_1);
          }
          final Long _tmpDeletedAt;
          if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
            _tmpDeletedAt = null;
          } else {
            _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
          }
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
          final String _tmpDescription_1;
          if (_cursor.isNull(_cursorIndexOfDescription_1)) {
            _tmpDescription_1 = null;
          } else {
            _tmpDescription_1 = _cursor.getString(_cursorIndexOfDescription_1);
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
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfBackendIsExist);
          _tmpBackendIsExist = _tmp_2 != 0;
          final boolean _tmpBackendTrashIsExist;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
          _tmpBackendTrashIsExist = _tmp_3 != 0;
          final String _tmpUploadStatus;
          if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
          }
          final boolean _tmpIsDeleted;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfIsDeleted);
          _tmpIsDeleted = _tmp_4 != 0;
          _tmpCover = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt_1,_tmpUpdatedAt_1,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription_1,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted);
        }  else  {
          _tmpCover = null;
        }
        final PhotoAttrEntity _tmpCoverAttr;
        if (!(_cursor.isNull(_cursorIndexOfAttrAutoid) && _cursor.isNull(_cursorIndexOfFileId) && _cursor.isNull(_cursorIndexOfFilePath) && _cursor.isNull(_cursorIndexOfFileLocalId) && _cursor.isNull(_cursorIndexOfMediaType) && _cursor.isNull(_cursorIndexOfMimeType) && _cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfSize) && _cursor.isNull(_cursorIndexOfChecksum) && _cursor.isNull(_cursorIndexOfIsBucketEnabledA))) {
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
          final boolean _tmpIsBucketEnabled;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfIsBucketEnabledA);
          _tmpIsBucketEnabled = _tmp_5 != 0;
          _tmpCoverAttr = new PhotoAttrEntity(_tmpAttrAutoid,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
        }  else  {
          _tmpCoverAttr = null;
        }
        _result = new AlbumWithCoverDto(_tmpAlbum,_tmpCover,_tmpCoverAttr);
      } else {
        // No row for the id yields null, not an empty DTO.
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally returns the pooled query even
      // when mapping throws. _statement must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AlbumEntity getAlbum(String albumId) {
    // Unlike getPagedAlbums, this does not filter by album_type or is_exist, so albums flagged 0
    // by deleteAll are still returned.
    final String _sql = "SELECT * FROM album WHERE album_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
      final int _cursorIndexOfDescriptionLower = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description_lower");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
      final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
      final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
      final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
      final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
      final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
      final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final AlbumEntity _result;
      // Only the first matching row is mapped; the columns are read the same way as in the joined
      // readers.
      if(_cursor.moveToFirst()) {
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        final String _tmpCoverId;
        if (_cursor.isNull(_cursorIndexOfCoverId)) {
          _tmpCoverId = null;
        } else {
          _tmpCoverId = _cursor.getString(_cursorIndexOfCoverId);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpDescriptionLower;
        if (_cursor.isNull(_cursorIndexOfDescriptionLower)) {
          _tmpDescriptionLower = null;
        } else {
          _tmpDescriptionLower = _cursor.getString(_cursorIndexOfDescriptionLower);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final int _tmpPhotoCount;
        _tmpPhotoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
        final long _tmpFirstPhotoCreatedAt;
        _tmpFirstPhotoCreatedAt = _cursor.getLong(_cursorIndexOfFirstPhotoCreatedAt);
        final long _tmpLastPhotoCreatedAt;
        _tmpLastPhotoCreatedAt = _cursor.getLong(_cursorIndexOfLastPhotoCreatedAt);
        final String _tmpSharedHash;
        if (_cursor.isNull(_cursorIndexOfSharedHash)) {
          _tmpSharedHash = null;
        } else {
          _tmpSharedHash = _cursor.getString(_cursorIndexOfSharedHash);
        }
        final boolean _tmpIsSharedForEdit;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSharedForEdit);
        _tmpIsSharedForEdit = _tmp != 0;
        final String _tmpSharedLink;
        if (_cursor.isNull(_cursorIndexOfSharedLink)) {
          _tmpSharedLink = null;
        } else {
          _tmpSharedLink = _cursor.getString(_cursorIndexOfSharedLink);
        }
        final boolean _tmpIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp_1 != 0;
        _result = new AlbumEntity(_tmpAlbumId,_tmpCoverId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpDescriptionLower,_tmpType,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpIsExist);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because no column here needs a type converter: all stored values are
  // plain strings and numbers, with booleans as integers.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
