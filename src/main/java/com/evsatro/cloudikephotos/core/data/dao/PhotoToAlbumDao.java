/*
 * Keeps the photo_to_album table, which links photo ids to album ids with an is_exist flag on each
 * link, and pages the photos of one album. insertAll adds links and skips any that clash with a
 * constraint. updateAll rewrites a link found by its photo and album pair. Stale links of an album
 * go in two steps: deleteByAlbum only sets is_exist to 0 for that album, then deleteByAlbumId
 * deletes the rows still at 0. Links that updateAll sets back to true in between therefore
 * survive. getPagedPhotos reads the photo tables through these links and reloads when any of them
 * change.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.composite.TimelineItemDto;
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each write method opens and commits its own transaction. The mark step and the delete step of an
 * album refresh are therefore separate transactions, and other writes can run between them.
 */
@SuppressWarnings("unchecked")
public final class PhotoToAlbumDao extends PhotoCacheDao {
  private final RoomDatabase database;

  /**
   * Adds links with INSERT OR IGNORE, so an existing link is left as it is, including its is_exist
   * value. Changing that flag takes updateAll.
   */
  private final androidx.room.EntityInsertionAdapter<PhotoToAlbumEntity> insertAdapter;

  /**
   * Rewrites one link found by its photo and album ids. The SET clause writes the same two ids
   * back, so only is_exist really changes.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<PhotoToAlbumEntity> updateAdapter;

  /**
   * Used by deleteByAlbum to flag every link of one album with is_exist = 0, without deleting any
   * row.
   */
  private final SharedSQLiteStatement markRemovedStatement;

  /**
   * Used by deleteByAlbumId to delete only the links of one album that are still flagged 0.
   */
  private final SharedSQLiteStatement deleteRemovedStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public PhotoToAlbumDao(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new androidx.room.EntityInsertionAdapter<PhotoToAlbumEntity>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `photo_to_album` (`photo_id_r`,`album_id_r`,`is_exist`) VALUES (?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoToAlbumEntity value) {
        // Null ids are bound as SQL NULL because bindString refuses null.
        if (value.getPhotoId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getPhotoId());
        }
        if (value.getAlbumId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getAlbumId());
        }
        // true is stored as 1 and false as 0.
        final int _tmp;
        _tmp = value.isExist() ? 1 : 0;
        statement.bindLong(3, _tmp);
      }
    };
    this.updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<PhotoToAlbumEntity>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `photo_to_album` SET `photo_id_r` = ?,`album_id_r` = ?,`is_exist` = ? WHERE `photo_id_r` = ? AND `album_id_r` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PhotoToAlbumEntity value) {
        if (value.getPhotoId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getPhotoId());
        }
        if (value.getAlbumId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getAlbumId());
        }
        final int _tmp;
        _tmp = value.isExist() ? 1 : 0;
        statement.bindLong(3, _tmp);
        // Positions 4 and 5 bind the same ids as 1 and 2, for the WHERE clause. A null id there
        // matches no row, because = NULL is never true.
        if (value.getPhotoId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getPhotoId());
        }
        if (value.getAlbumId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getAlbumId());
        }
      }
    };
    this.markRemovedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE photo_to_album SET is_exist = 0 WHERE album_id_r = ?";
        return _query;
      }
    };
    this.deleteRemovedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photo_to_album WHERE album_id_r = ? AND is_exist = 0";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photo_to_album";
        return _query;
      }
    };
  }

  @Override
  public List<Long> insertAll(final List<PhotoToAlbumEntity> photoToAlbums) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Returns one row id per entity, in input order, so the list length equals the input size. A
      // row skipped by OR IGNORE gives -1.
      final List<Long> _result = this.insertAdapter.insertAndReturnIdsList(photoToAlbums);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<PhotoToAlbumEntity> photoToAlbums) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Runs the update once per entity inside this one transaction. OR ABORT makes a constraint
      // clash throw, so setTransactionSuccessful is skipped and the earlier updates in the list
      // are rolled back too.
      this.updateAdapter.handleMultiple(photoToAlbums);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteByAlbum(final String albumId) {
    this.database.assertNotSuspendingTransaction();
    // Despite the method name, nothing is deleted here: the album's links only get is_exist = 0.
    // For example, an album linked to photos p1 and p2 keeps both rows, now flagged 0, until
    // deleteByAlbumId runs.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = markRemovedStatement.acquire();
    // A null albumId binds NULL, and album_id_r = NULL matches no row, so the call changes
    // nothing.
    if (albumId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, albumId);
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      markRemovedStatement.release(_stmt);
    }
  }

  @Override
  public void deleteByAlbumId(final String albumId) {
    this.database.assertNotSuspendingTransaction();
    // Sweeps only the flagged rows of this album. If p1 was set back to true after deleteByAlbum
    // and p2 was not, only the p2 row is removed.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = deleteRemovedStatement.acquire();
    if (albumId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, albumId);
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      deleteRemovedStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    this.database.assertNotSuspendingTransaction();
    // Removes every link of every album, whatever its flag.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public PagingSource<Integer, TimelineItemDto> getPagedPhotos(final String albumId) {
    // The inner join keeps only photos linked to the album, by matching photo_master.backend_id
    // with photo_id_r. The left join keeps photos that have no photo_attr row. is_deleted = 0
    // hides deleted photos, and the newest created_orig_at comes first.
    final String _sql = "\n"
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
            + "            INNER JOIN photo_to_album ON photo_master.backend_id = photo_to_album.photo_id_r\n"
            + "        WHERE\n"
            + "            photo_to_album.album_id_r = ?\n"
            + "            AND\n"
            + "            is_deleted = 0\n"
            + "        ORDER BY created_orig_at DESC \n"
            + "    ";
    // The album id is bound once here, and every data source the factory creates shares this
    // query, so each reload pages the same album.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    // the data source factory is turned into a paging source
    return (PagingSource) new DataSource.Factory<Integer, TimelineItemDto>() {
      @Override
      public DataSource create() {
        return createDataSource();
      }

      public androidx.room.paging.LimitOffsetDataSource<TimelineItemDto> createDataSource() {
        // LimitOffsetDataSource pages this query with LIMIT and OFFSET. It invalidates itself when
        // any of the three named tables changes, which makes the paging source reload.
        return new androidx.room.paging.LimitOffsetDataSource<TimelineItemDto>(PhotoToAlbumDao.this.database, _statement, false, false, "photo_master","photo_attr","photo_to_album") {
          @Override
          protected List<TimelineItemDto> convertRows(Cursor cursor) {
            // Column indexes are looked up by name for each page and throw if a selected column is
            // missing.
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
              final long _tmpPhoto_autoid;
              _tmpPhoto_autoid = cursor.getLong(_cursorIndexOfPhotoAutoid);
              final String _tmpBackend_id;
              if (cursor.isNull(_cursorIndexOfBackendId)) {
                _tmpBackend_id = null;
              } else {
                _tmpBackend_id = cursor.getString(_cursorIndexOfBackendId);
              }
              // user_id, updated_at and file_local_id are read as boxed Long, so a NULL column
              // stays null instead of becoming a number.
              final Long _tmpUser_id;
              if (cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUser_id = null;
              } else {
                _tmpUser_id = cursor.getLong(_cursorIndexOfUserId);
              }
              final long _tmpCreated_orig_at;
              _tmpCreated_orig_at = cursor.getLong(_cursorIndexOfCreatedOrigAt);
              final Long _tmpUpdated_at;
              if (cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmpUpdated_at = null;
              } else {
                _tmpUpdated_at = cursor.getLong(_cursorIndexOfUpdatedAt);
              }
              final String _tmpDescription;
              if (cursor.isNull(_cursorIndexOfDescription)) {
                _tmpDescription = null;
              } else {
                _tmpDescription = cursor.getString(_cursorIndexOfDescription);
              }
              final String _tmpMedia_type;
              if (cursor.isNull(_cursorIndexOfMediaType)) {
                _tmpMedia_type = null;
              } else {
                _tmpMedia_type = cursor.getString(_cursorIndexOfMediaType);
              }
              final int _tmpWidth;
              _tmpWidth = cursor.getInt(_cursorIndexOfWidth);
              final int _tmpHeight;
              _tmpHeight = cursor.getInt(_cursorIndexOfHeight);
              final String _tmpPreview_url;
              if (cursor.isNull(_cursorIndexOfPreviewUrl)) {
                _tmpPreview_url = null;
              } else {
                _tmpPreview_url = cursor.getString(_cursorIndexOfPreviewUrl);
              }
              final String _tmpSmall_url;
              if (cursor.isNull(_cursorIndexOfSmallUrl)) {
                _tmpSmall_url = null;
              } else {
                _tmpSmall_url = cursor.getString(_cursorIndexOfSmallUrl);
              }
              final String _tmpMiddle_url;
              if (cursor.isNull(_cursorIndexOfMiddleUrl)) {
                _tmpMiddle_url = null;
              } else {
                _tmpMiddle_url = cursor.getString(_cursorIndexOfMiddleUrl);
              }
              final long _tmpSize;
              _tmpSize = cursor.getLong(_cursorIndexOfSize);
              final String _tmpFile_path;
              if (cursor.isNull(_cursorIndexOfFilePath)) {
                _tmpFile_path = null;
              } else {
                _tmpFile_path = cursor.getString(_cursorIndexOfFilePath);
              }
              final Long _tmpFile_local_id;
              if (cursor.isNull(_cursorIndexOfFileLocalId)) {
                _tmpFile_local_id = null;
              } else {
                _tmpFile_local_id = cursor.getLong(_cursorIndexOfFileLocalId);
              }
              final String _tmpUpload_status;
              if (cursor.isNull(_cursorIndexOfUploadStatus)) {
                _tmpUpload_status = null;
              } else {
                _tmpUpload_status = cursor.getString(_cursorIndexOfUploadStatus);
              }
              final TimelineItemDto _item;
              _item = new TimelineItemDto(_tmpPhoto_autoid,_tmpBackend_id,_tmpUser_id,_tmpCreated_orig_at,_tmpUpdated_at,_tmpDescription,_tmpMedia_type,_tmpWidth,_tmpHeight,_tmpPreview_url,_tmpSmall_url,_tmpMiddle_url,_tmpSize,_tmpFile_path,_tmpFile_local_id,_tmpUpload_status);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    }.asPagingSourceFactory().invoke();
  }

  /**
   * The result holds only strings and numbers, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
