/*
 * Implements the deleted-photo DAO over one Room table. clear empties the table inside a
 * transaction, findDeletedPhoto reads the row matching a path, name and size, and isEmpty tests
 * whether any row exists. Every query acquires its statement and cursor, and releases both in
 * finally, so an exception still returns them. Each method first asserts that it is not running
 * inside a suspending transaction.
 */
package com.evsatro.cloudikephotos.core.data.deleted;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DeletedPhotoDaoImpl extends DeletedPhotoDao {
  private final RoomDatabase database;

  /**
   * One compiled DELETE shared by every clear call. Each acquire must be matched by a release.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public DeletedPhotoDaoImpl(RoomDatabase database) {
    this.database = database;
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mgr_34_35_deleted_photo";
        return _query;
      }
    };
  }

  @Override
  public void clear() {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    // If executeUpdateDelete throws, setTransactionSuccessful is skipped, so endTransaction rolls
    // the delete back and no partial clear is kept.
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      // Released after the transaction ends, and in finally, so the statement becomes free again
      // even when the delete fails.
      deleteAllStatement.release(_stmt);
    }
  }

  /**
   * Only reads. It returns the row matching the path, name and size together, or null when nothing
   * matches. No row is written here.
   */
  @Override
  public DeletedPhoto findDeletedPhoto(final String localPath, final String fileName,
      final long fileSize) {
    final String _sql = "SELECT * FROM mgr_34_35_deleted_photo\n"
            + "        WHERE local_path = ?\n"
            + "        AND file_name = ? AND file_size = ?\n"
            + "    ";
    // The 3 is the number of ? placeholders. Binding indices start at 1, so they run from 1 to 3
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null localPath or fileName binds NULL, and "= NULL" never matches, so no row is found.
    if (localPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localPath);
    }
    _argIndex = 2;
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, fileSize);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      // Columns are looked up by name, so the order of columns in SELECT * does not matter. A
      // missing column throws instead of reading the wrong field.
      final int _cursorIndexOfLocalPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_path");
      final int _cursorIndexOfFileName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final DeletedPhoto _result;
      // When several rows match, only the first is returned. With no ORDER BY, which row comes
      // first is not fixed.
      if(_cursor.moveToFirst()) {
        final String _tmpLocal_path;
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _tmpLocal_path = null;
        } else {
          _tmpLocal_path = _cursor.getString(_cursorIndexOfLocalPath);
        }
        final String _tmpFile_name;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFile_name = null;
        } else {
          _tmpFile_name = _cursor.getString(_cursorIndexOfFileName);
        }
        final long _tmpFile_size;
        _tmpFile_size = _cursor.getLong(_cursorIndexOfFileSize);
        final String _tmpBackend_id;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackend_id = null;
        } else {
          _tmpBackend_id = _cursor.getString(_cursorIndexOfBackendId);
        }
        // The arguments follow the DeletedPhoto constructor order: path, name, size, backend id.
        // Only backend_id and the two strings may come back null.
        _result = new DeletedPhoto(_tmpLocal_path,_tmpFile_name,_tmpFile_size,_tmpBackend_id);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, so the pooled query object is returned
      // only after nothing reads from it.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isEmpty() {
    // NOT EXISTS yields 1 for an empty table and 0 otherwise. The false branch covers a cursor
    // with no row.
    final String _sql = "SELECT NOT EXISTS (SELECT 1 FROM mgr_34_35_deleted_photo)";
    // The 0 means there are no placeholders to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The entity needs no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
