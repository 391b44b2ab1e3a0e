/*
 * Reads and writes the bucket table through Room, and keeps a per-bucket enabled flag mirrored
 * into the local_file and photo_attr tables. Each write checks that no suspending transaction is
 * active, runs one statement inside its own transaction, and returns any shared statement to its
 * pool in a finally block. The is_exist flag supports a mark-and-sweep refresh:
 * markAllBucketsNotExist clears it on every row, markBucketsExist sets it again for the ids still
 * present, and deleteNonExistBuckets removes the rest, so the three must run in that order.
 * Enabling follows the same pattern: updatePhotoAttrsBucketEnabled recomputes photo_attr from
 * local_file, so it has to run after setLocalFilesBucketEnabled. Reads map cursor columns by name
 * into BucketEntity, and observeBuckets re-queries whenever the bucket table changes.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public final class BucketDaoImpl extends FavoriteDao {
    /**
     * Every statement, query and transaction in this class runs against this database.
     */
    private final RoomDatabase database;
    /**
     * Binds each BucketEntity into the five insert columns. Because the insert is INSERT OR
     * IGNORE, a row that breaks a uniqueness constraint is skipped silently, so re-inserting a
     * known bucket leaves its stored flags unchanged.
     */
    private final androidx.room.EntityInsertionAdapter<BucketEntity> bucketInsertionAdapter;
    /**
     * Each SharedSQLiteStatement compiles its SQL once and hands that statement out through
     * acquire. Callers must give it back with release after use.
     */
    private final SharedSQLiteStatement setBucketEnabledStatement;
    private final SharedSQLiteStatement setLocalFileBucketEnabledStatement;
    private final SharedSQLiteStatement updatePhotoAttrBucketEnabledStatement;
    private final SharedSQLiteStatement setAllBucketsEnabledStatement;
    private final SharedSQLiteStatement setAllLocalFileBucketEnabledStatement;
    private final SharedSQLiteStatement setAllPhotoAttrBucketEnabledStatement;
    private final SharedSQLiteStatement markAllBucketsNotExistStatement;
    private final SharedSQLiteStatement deleteNonExistBucketsStatement;
    private final SharedSQLiteStatement deleteAllBucketsStatement;

    public BucketDaoImpl(RoomDatabase database) {
        this.database = database;
        this.bucketInsertionAdapter = new androidx.room.EntityInsertionAdapter<BucketEntity>(database) {
            @Override
            public String createQuery() {
                // The placeholder order here is the bind order used in bind below: 1 bucket_id, 2
                // path, 3 name, 4 is_enabled, 5 is_exist.
                return "INSERT OR IGNORE INTO `bucket` (`bucket_id`,`path`,`name`,`is_enabled`,`is_exist`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, BucketEntity value) {
                // A null string is bound as SQL NULL through bindNull, because bindString is only
                // used with non-null values. Path and name below follow the same rule.
                if (value.getBucketId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getBucketId());
                }

                if (value.getPath() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getPath());
                }

                if (value.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getName());
                }

                // Booleans are stored as 1 or 0. The readers treat any nonzero value as true.
                statement.bindLong(4, (long)(value.isEnabled() ? 1 : 0));
                statement.bindLong(5, (long)(value.isExist() ? 1 : 0));
            }
        };
        this.setBucketEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Parameter 1 is the new flag and parameter 2 is the bucket id. An id that matches
                // no row updates nothing and raises no error.
                return "UPDATE bucket\n        SET is_enabled = ?\n        WHERE bucket_id = ?\n    ";
            }
        };
        this.setLocalFileBucketEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // This mirrors the bucket flag onto every local_file row of that bucket, matched
                // through bucket_id_f.
                return "UPDATE local_file\n        SET is_bucket_enabled_f = ?\n        WHERE bucket_id_f = ?\n    ";
            }
        };
        this.updatePhotoAttrBucketEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Recomputes every photo_attr row from local_file. A row gets 1 when at least one
                // linked file, joined through attr_id_f, has a nonzero is_bucket_enabled_f, and 0
                // otherwise. Example: two files, one in an enabled bucket and one in a disabled
                // bucket, give 1. Both disabled give 0. No linked files also give 0.
                return "UPDATE photo_attr\n        SET is_bucket_enabled_a = EXISTS (\n            SELECT file_autoid FROM local_file\n                WHERE\n                    local_file.attr_id_f = photo_attr.attr_autoid\n                AND\n                    local_file.is_bucket_enabled_f != 0\n            )\n    ";
            }
        };
        this.setAllBucketsEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE bucket\n        SET is_enabled = ?\n    ";
            }
        };
        this.setAllLocalFileBucketEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE local_file\n        SET is_bucket_enabled_f = ?\n    ";
            }
        };
        this.setAllPhotoAttrBucketEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE photo_attr\n        SET is_bucket_enabled_a = ?\n    ";
            }
        };
        this.markAllBucketsNotExistStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Mark phase: after this runs, every bucket counts as missing until
                // markBucketsExist sets it back.
                return "UPDATE bucket SET is_exist = 0";
            }
        };
        this.deleteNonExistBucketsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Sweep phase: deletes only the rows that markBucketsExist did not restore since
                // the last mark.
                return "DELETE FROM bucket WHERE is_exist = 0";
            }
        };
        this.deleteAllBucketsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM bucket";
            }
        };
    }

    @Override
    public void insertBuckets(List<BucketEntity> buckets) {
        // Room check that rejects this blocking call when a suspending transaction is active.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            // The adapter runs the insert once per element, all inside the open transaction. An
            // empty list inserts nothing.
            this.bucketInsertionAdapter.insert(buckets);
            this.database.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was not reached because of an exception, endTransaction
            // rolls back, so a failed batch leaves no partial insert.
            this.database.endTransaction();
        }

    }

    @Override
    public void setBucketEnabled(String bucketId, boolean isEnabled) {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired before binding and released only in the finally block below,
        // so its pool gets it back even when the update throws.
        androidx.sqlite.db.SupportSQLiteStatement statement = this.setBucketEnabledStatement.acquire();

        // The flag is bound as 1 or 0 to match how is_enabled is stored.
        statement.bindLong(1, (long)(isEnabled ? 1 : 0));
        if (bucketId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, bucketId);
        }

        this.database.beginTransaction();

        try {
            // The count of changed rows is ignored, so callers cannot tell whether the id existed.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.setBucketEnabledStatement.release(statement);
        }

    }

    @Override
    public void setLocalFilesBucketEnabled(String bucketId, boolean isEnabled) {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.setLocalFileBucketEnabledStatement.acquire();

        statement.bindLong(1, (long)(isEnabled ? 1 : 0));
        if (bucketId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, bucketId);
        }

        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.setLocalFileBucketEnabledStatement.release(statement);
        }

    }

    @Override
    public void updatePhotoAttrsBucketEnabled() {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.updatePhotoAttrBucketEnabledStatement.acquire();

        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updatePhotoAttrBucketEnabledStatement.release(statement);
        }

    }

    @Override
    public void markAllBucketsNotExist() {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.markAllBucketsNotExistStatement.acquire();

        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markAllBucketsNotExistStatement.release(statement);
        }

    }

    @Override
    public void deleteNonExistBuckets() {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.deleteNonExistBucketsStatement.acquire();

        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteNonExistBucketsStatement.release(statement);
        }

    }

    @Override
    public void deleteAllBuckets() {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.deleteAllBucketsStatement.acquire();

        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllBucketsStatement.release(statement);
        }

    }

    @Override
    public BucketEntity getBucket(String bucketId) {
        // The pooled query is sized for exactly one bind argument, the bucket id.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM bucket WHERE bucket_id = ?", 1);
        if (bucketId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, bucketId);
        }

        this.database.assertNotSuspendingTransaction();
        // The cursor is opened outside any transaction, and the finally block below always closes
        // it.
        Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);

        BucketEntity _bucket;
        try {
            // Columns are looked up by name, so the table's column order does not matter. A
            // missing column throws instead of reading the wrong data.
            int _cursorIndexOfBucketId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id");
            int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfIsEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
            int _cursorIndexOfIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
            BucketEntity _result = null;
            // Only the first row is read. With no match, the result stays null, so callers must
            // handle a null return.
            if (_cursor.moveToFirst()) {
                String _tmpBucketId;
                if (_cursor.isNull(_cursorIndexOfBucketId)) {
                    _tmpBucketId = null;
                } else {
                    _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
                }

                String _tmpPath;
                if (_cursor.isNull(_cursorIndexOfPath)) {
                    _tmpPath = null;
                } else {
                    _tmpPath = _cursor.getString(_cursorIndexOfPath);
                }

                String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }

                // The boolean is true for any nonzero stored value, matching how the insert writes
                // 1 or 0.
                boolean _tmpIsEnabled = _cursor.getInt(_cursorIndexOfIsEnabled) != 0;
                boolean _tmpIsExist = _cursor.getInt(_cursorIndexOfIsExist) != 0;
                _result = new BucketEntity(_tmpBucketId, _tmpPath, _tmpName, _tmpIsEnabled, _tmpIsExist);
            }

            _bucket = _result;
        } finally {
            // Both the cursor and the pooled query are released here, even when mapping throws.
            _cursor.close();
            _statement.release();
        }

        return _bucket;
    }

    @Override
    public io.reactivex.Observable<List<BucketEntity>> observeBuckets() {
        // Acquired once and captured by the callable below. Every re-run of the observable reuses
        // it, so it must not be released after one run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM bucket", 0);
        // RxRoom re-runs the callable, and emits a fresh list, each time the bucket table is
        // invalidated. The false argument means the query is not wrapped in a transaction.
        return RxRoom.createObservable(this.database, false, new String[]{"bucket"}, new Callable<List<BucketEntity>>() {
            @Override
            public List<BucketEntity> call() throws Exception {
                Cursor _cursor = androidx.room.util.DBUtil.query(BucketDaoImpl.this.database, _statement, false, null);

                List _buckets;
                try {
                    int _cursorIndexOfBucketId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id");
                    int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "path");
                    int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfIsEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
                    int _cursorIndexOfIsExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
                    // The list is presized from the row count. An empty table yields an empty
                    // list, not null.
                    List<BucketEntity> _result = new ArrayList<>(_cursor.getCount());

                    // The loop starts before the first row, so moveToNext visits every row exactly
                    // once.
                    while(_cursor.moveToNext()) {
                        String _tmpBucketId;
                        if (_cursor.isNull(_cursorIndexOfBucketId)) {
                            _tmpBucketId = null;
                        } else {
                            _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
                        }

                        String _tmpPath;
                        if (_cursor.isNull(_cursorIndexOfPath)) {
                            _tmpPath = null;
                        } else {
                            _tmpPath = _cursor.getString(_cursorIndexOfPath);
                        }

                        String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }

                        boolean _tmpIsEnabled = _cursor.getInt(_cursorIndexOfIsEnabled) != 0;
                        boolean _tmpIsExist = _cursor.getInt(_cursorIndexOfIsExist) != 0;
                        _result.add(new BucketEntity(_tmpBucketId, _tmpPath, _tmpName, _tmpIsEnabled, _tmpIsExist));
                    }

                    _buckets = _result;
                } finally {
                    // Only the cursor is closed on each run. The query object stays alive for
                    // later emissions.
                    _cursor.close();
                }

                return _buckets;
            }

            // The query is kept for every re-run of the observable and only released with it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public List<String> getEnabledBucketIds() {
        // Selects only bucket_id for rows whose stored flag is nonzero, which covers rows written
        // as 1.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT bucket_id FROM bucket WHERE is_enabled != 0", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);

        List _bucketIds;
        try {
            List<String> _result = new ArrayList<>(_cursor.getCount());

            while(_cursor.moveToNext()) {
                String _item;
                // Index 0 is the single selected column. A NULL id is added to the list as null.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }

                _result.add(_item);
            }

            _bucketIds = _result;
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _bucketIds;
    }

    @Override
    public void markBucketsExist(List<String> bucketIds) {
        this.database.assertNotSuspendingTransaction();
        // One placeholder per bucket id in the IN clause.
        StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE bucket SET is_exist = 1 WHERE bucket_id IN (");
        // Writes one comma-separated "?" per id. Example: three ids produce "IN (?,?,?)".
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, bucketIds.size());
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // Compiled fresh on each call because the placeholder count depends on the list size, so a
        // shared statement cannot be used. It is not pooled or released.
        androidx.sqlite.db.SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        // Bind positions are 1-based and follow the list's iteration order.
        int _argIndex = 1;
        Iterator _iterator = bucketIds.iterator();

        while(_iterator.hasNext()) {
            String _item = (String)_iterator.next();
            // A null id is bound as NULL. In an IN list, NULL never equals bucket_id, so it
            // matches no row.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }

            ++_argIndex;
        }

        this.database.beginTransaction();

        try {
            // Ids with no stored bucket simply update nothing, and the whole update commits or
            // rolls back together.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * Returns an empty list because no type converters are needed: every column maps to a String
     * or a boolean.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
