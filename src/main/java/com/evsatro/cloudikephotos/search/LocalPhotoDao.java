/*
 * Implements the two page reads of CleanerDataSource. One pages local files joined to their
 * attribute rows, the other pages backend photos joined to theirs. Both run at once on the
 * caller's thread, take a limit and an offset, and return plain lists built from the cursor, with
 * no caching and no change tracking.
 */
package com.evsatro.cloudikephotos.search;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.RoomSQLiteQuery;

import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerFileAndAttr;
import com.evsatro.cloudikephotos.cleaner.data.entity.CleanerPhotoAndAttr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only the database. Each query is compiled, run and released within one method call.
 */
@SuppressWarnings("unchecked")
public final class LocalPhotoDao extends CleanerDataSource {
  private final RoomDatabase database;

  public LocalPhotoDao(RoomDatabase database) {
    this.database = database;
  }

  @Override
  public List<CleanerFileAndAttr> getFileAndAttrs(final int limit, final int offset) {
    // The left join keeps files that have no photo_attr row. Paging comes from LIMIT and OFFSET
    // alone: limit 100 with offset 200 skips 200 rows and returns up to the next 100.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            -- from file\n"
            + "            file_autoid,\n"
            + "            local_id,\n"
            + "            path,\n"
            + "            -- from attr\n"
            + "            attr_autoid,\n"
            + "            media_type,\n"
            + "            size,\n"
            + "            checksum\n"
            + "        FROM local_file\n"
            + "            LEFT JOIN photo_attr ON local_file.attr_id_f = photo_attr.attr_autoid\n"
            + "        LIMIT ? OFFSET ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Limit is bound first and offset second, in the order of the placeholders. In SQLite a
    // negative limit means no upper bound.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    this.database.assertNotSuspendingTransaction();
    // The cursor is read fully before the method returns. Closing it and releasing the pooled
    // statement in finally frees both, even when a column lookup throws.
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfFileAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_autoid");
      final int _cursorIndexOfLocalId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfAttrAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfMediaType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      // An empty page gives an empty list, never null.
      final List<CleanerFileAndAttr> _result = new ArrayList<CleanerFileAndAttr>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpFile_autoid;
        _tmpFile_autoid = _cursor.getLong(_cursorIndexOfFileAutoid);
        final long _tmpLocal_id;
        _tmpLocal_id = _cursor.getLong(_cursorIndexOfLocalId);
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final long _tmpAttr_autoid;
        _tmpAttr_autoid = _cursor.getLong(_cursorIndexOfAttrAutoid);
        final String _tmpMedia_type;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMedia_type = null;
        } else {
          _tmpMedia_type = _cursor.getString(_cursorIndexOfMediaType);
        }
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final CleanerFileAndAttr _item;
        _item = new CleanerFileAndAttr(_tmpFile_autoid,_tmpLocal_id,_tmpPath,_tmpAttr_autoid,_tmpMedia_type,_tmpSize,_tmpChecksum);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CleanerPhotoAndAttr> getPhotoAndAttrs(final int limit, final int offset) {
    // Only photos that have a backend id and is_deleted = 0 are paged. The attribute join is a
    // left join, as in the file query.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            -- from photo\n"
            + "            photo_autoid,\n"
            + "            backend_id,\n"
            + "            -- from attr\n"
            + "            attr_autoid\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND\n"
            + "            is_deleted = 0\n"
            + "        LIMIT ? OFFSET ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfPhotoAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfBackendId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfAttrAutoid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final List<CleanerPhotoAndAttr> _result = new ArrayList<CleanerPhotoAndAttr>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpPhoto_autoid;
        _tmpPhoto_autoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
        final String _tmpBackend_id;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackend_id = null;
        } else {
          _tmpBackend_id = _cursor.getString(_cursorIndexOfBackendId);
        }
        final long _tmpAttr_autoid;
        _tmpAttr_autoid = _cursor.getLong(_cursorIndexOfAttrAutoid);
        final CleanerPhotoAndAttr _item;
        // The third constructor argument is always null here because the query selects no column
        // for it.
        _item = new CleanerPhotoAndAttr(_tmpPhoto_autoid,_tmpBackend_id,null,_tmpAttr_autoid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Only strings and numbers are read, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
