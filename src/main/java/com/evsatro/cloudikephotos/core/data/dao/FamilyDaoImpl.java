/*
 * Stores one family record and its member rows through Room, and exposes them as a single read
 * plus two table-watching observables. Each write runs in its own transaction, and statements that
 * come from a shared pool are acquired before binding and released in a finally block. Inserts use
 * INSERT OR IGNORE, so rows that conflict with stored ones are skipped instead of replacing them.
 * clearFamilyAndMembers wraps the inherited implementation in one transaction, so its changes
 * commit or roll back together. getFamily reads only the first family row, while observeFamilies
 * and observeMembers re-query their own table after every change to it and emit the whole list.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity;
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class FamilyDaoImpl extends FamilyDao {
    /**
     * Every statement, query and transaction in this class runs against this database.
     */
    private final RoomDatabase database;
    /**
     * Binds a FamilyEntity into the nine family columns. A conflicting row is skipped, not
     * updated.
     */
    private final androidx.room.EntityInsertionAdapter<FamilyEntity> familyInsertionAdapter;
    /**
     * Binds a FamilyMemberEntity into the five family_member columns, with the same
     * skip-on-conflict behaviour.
     */
    private final androidx.room.EntityInsertionAdapter<FamilyMemberEntity> familyMemberInsertionAdapter;
    /**
     * Deletes one member by member_id. The two statements below each clear a whole table.
     */
    private final SharedSQLiteStatement deleteFamilyMemberStatement;
    private final SharedSQLiteStatement deleteFamiliesStatement;
    private final SharedSQLiteStatement deleteFamilyMembersStatement;

    public FamilyDaoImpl(RoomDatabase database) {
        this.database = database;
        this.familyInsertionAdapter = new androidx.room.EntityInsertionAdapter<FamilyEntity>(database) {
            @Override
            public String createQuery() {
                // The bind order in bind below follows this column list, positions 1 to 9.
                return "INSERT OR IGNORE INTO `family` (`family_id`,`family_name`,`family_owner_id`,`family_is_opened`,`shared_user_id`,`family_created_at`,`family_updated_at`,`family_invite_hash`,`family_invite_expires_at`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, FamilyEntity value) {
                // Nullable strings are bound as SQL NULL instead of being passed to bindString.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getId());
                }

                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }

                // The owner id, shared user id and timestamps are primitive longs, so they are
                // bound directly without a null check.
                statement.bindLong(3, value.getOwnerId());
                statement.bindLong(4, (long)(value.isOpened() ? 1 : 0));
                statement.bindLong(5, value.getSharedUserId());
                statement.bindLong(6, value.getCreatedAt());
                statement.bindLong(7, value.getUpdatedAt());
                if (value.getInviteHash() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getInviteHash());
                }

                // The expiry is a boxed Long and may be null. It is stored as NULL, and getFamily
                // maps NULL back to null instead of 0.
                if (value.getInviteExpiresAt() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, value.getInviteExpiresAt());
                }

            }
        };
        this.familyMemberInsertionAdapter = new androidx.room.EntityInsertionAdapter<FamilyMemberEntity>(database) {
            @Override
            public String createQuery() {
                // Positions: 1 member_id, 2 member_name, 3 member_user_id, 4 member_family_id, 5
                // member_role.
                return "INSERT OR IGNORE INTO `family_member` (`member_id`,`member_name`,`member_user_id`,`member_family_id`,`member_role`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, FamilyMemberEntity value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getId());
                }

                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }

                // The user id is a primitive long and is always bound as a number.
                statement.bindLong(3, value.getUserId());
                if (value.getFamilyId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getFamilyId());
                }

                if (value.getRole() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getRole());
                }

            }
        };
        this.deleteFamilyMemberStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // In SQLite, "==" means the same as "=". A NULL argument matches no row.
                return "DELETE FROM family_member WHERE member_id == ?";
            }
        };
        this.deleteFamiliesStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so this removes every family row.
                return "DELETE FROM family";
            }
        };
        this.deleteFamilyMembersStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so this removes every member row of every family.
                return "DELETE FROM family_member";
            }
        };
    }

    @Override
    public void insertFamily(FamilyEntity family) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.familyInsertionAdapter.insert(family);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public void insertMembers(List<FamilyMemberEntity> members) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.familyMemberInsertionAdapter.insert(members);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    // Runs the inherited implementation inside one transaction.
    @Override
    public void clearFamilyAndMembers() {
        // Any transaction the inherited code opens nests inside this one. If an inner step is not
        // marked successful, the whole outer transaction rolls back.
        this.database.beginTransaction();

        try {
            super.clearFamilyAndMembers();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public void deleteFamilyById(String memberId) {
        this.database.assertNotSuspendingTransaction();
        // Acquired from the shared pool and returned in the finally block, even if the delete
        // throws.
        androidx.sqlite.db.SupportSQLiteStatement statement = this.deleteFamilyMemberStatement.acquire();
        if (memberId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, memberId);
        }

        this.database.beginTransaction();

        try {
            // The count of deleted rows is ignored, so a missing id is indistinguishable from a
            // successful delete.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteFamilyMemberStatement.release(statement);
        }

    }

    @Override
    public void deleteMembers() {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.deleteFamilyMembersStatement.acquire();

        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteFamilyMembersStatement.release(statement);
        }

    }

    @Override
    public void deleteFamily() {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = this.deleteFamiliesStatement.acquire();

        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteFamiliesStatement.release(statement);
        }

    }

    @Override
    public FamilyEntity getFamily() {
        // Selects every family row, but only the first is mapped below.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM family", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);

        FamilyEntity _family;
        try {
            // Columns are looked up by name, and a missing column throws.
            int _cursorIndexOfFamilyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_id");
            int _cursorIndexOfFamilyName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_name");
            int _cursorIndexOfFamilyOwnerId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_owner_id");
            int _cursorIndexOfIsOpened = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_is_opened");
            int _cursorIndexOfSharedUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shared_user_id");
            int _cursorIndexOfFamilyCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_created_at");
            int _cursorIndexOfFamilyUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_updated_at");
            int _cursorIndexOfFamilyInviteHash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_hash");
            int _cursorIndexOfFamilyInviteExpiresAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_expires_at");
            FamilyEntity _result = null;
            // With no rows the method returns null. With several rows only the first is used, and
            // since the query has no ORDER BY, which row comes first is not fixed.
            if (_cursor.moveToFirst()) {
                String _tmpId = _cursor.isNull(_cursorIndexOfFamilyId) ? null : _cursor.getString(_cursorIndexOfFamilyId);
                String _tmpName = _cursor.isNull(_cursorIndexOfFamilyName) ? null : _cursor.getString(_cursorIndexOfFamilyName);
                long _tmpOwnerId = _cursor.getLong(_cursorIndexOfFamilyOwnerId);
                boolean _tmpIsOpened = _cursor.getInt(_cursorIndexOfIsOpened) != 0;
                long _tmpUserId = _cursor.getLong(_cursorIndexOfSharedUserId);
                long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfFamilyCreatedAt);
                long _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfFamilyUpdatedAt);
                String _tmpInviteHash = _cursor.isNull(_cursorIndexOfFamilyInviteHash) ? null : _cursor.getString(_cursorIndexOfFamilyInviteHash);
                // Checks for NULL before reading, so a stored NULL stays null instead of becoming
                // a number.
                Long _tmpInviteExpiresAt = _cursor.isNull(_cursorIndexOfFamilyInviteExpiresAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfFamilyInviteExpiresAt));
                _result = new FamilyEntity(_tmpId, _tmpName, _tmpOwnerId, _tmpIsOpened, _tmpUserId, _tmpCreatedAt, _tmpUpdatedAt, _tmpInviteHash, _tmpInviteExpiresAt);
            }

            _family = _result;
        } finally {
            // The cursor is closed and the pooled query released even if mapping throws.
            _cursor.close();
            _statement.release();
        }

        return _family;
    }

    @Override
    public io.reactivex.Observable<List<FamilyEntity>> observeFamilies() {
        // Kept for the observable's whole life and reused on every re-run. It is released only in
        // finalize below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM family", 0);
        // Watches only the family table, so inserts or deletes there trigger a new emission of the
        // full list.
        return RxRoom.createObservable(this.database, false, new String[]{"family"}, new Callable<List<FamilyEntity>>() {
            @Override
            public List<FamilyEntity> call() throws Exception {
                Cursor _cursor = androidx.room.util.DBUtil.query(FamilyDaoImpl.this.database, _statement, false, null);

                List _families;
                try {
                    int _cursorIndexOfFamilyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_id");
                    int _cursorIndexOfFamilyName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_name");
                    int _cursorIndexOfFamilyOwnerId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_owner_id");
                    int _cursorIndexOfIsOpened = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_is_opened");
                    int _cursorIndexOfSharedUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shared_user_id");
                    int _cursorIndexOfFamilyCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_created_at");
                    int _cursorIndexOfFamilyUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_updated_at");
                    int _cursorIndexOfFamilyInviteHash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_hash");
                    int _cursorIndexOfFamilyInviteExpiresAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_expires_at");
                    // Presized from the row count. An empty table emits an empty list.
                    List<FamilyEntity> _result = new ArrayList<>(_cursor.getCount());

                    while(_cursor.moveToNext()) {
                        String _tmpId = _cursor.isNull(_cursorIndexOfFamilyId) ? null : _cursor.getString(_cursorIndexOfFamilyId);
                        String _tmpName = _cursor.isNull(_cursorIndexOfFamilyName) ? null : _cursor.getString(_cursorIndexOfFamilyName);
                        long _tmpOwnerId = _cursor.getLong(_cursorIndexOfFamilyOwnerId);
                        boolean _tmpIsOpened = _cursor.getInt(_cursorIndexOfIsOpened) != 0;
                        long _tmpUserId = _cursor.getLong(_cursorIndexOfSharedUserId);
                        long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfFamilyCreatedAt);
                        long _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfFamilyUpdatedAt);
                        String _tmpInviteHash = _cursor.isNull(_cursorIndexOfFamilyInviteHash) ? null : _cursor.getString(_cursorIndexOfFamilyInviteHash);
                        Long _tmpInviteExpiresAt = _cursor.isNull(_cursorIndexOfFamilyInviteExpiresAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfFamilyInviteExpiresAt));
                        _result.add(new FamilyEntity(_tmpId, _tmpName, _tmpOwnerId, _tmpIsOpened, _tmpUserId, _tmpCreatedAt, _tmpUpdatedAt, _tmpInviteHash, _tmpInviteExpiresAt));
                    }

                    _families = _result;
                } finally {
                    // Only the cursor is closed per run. The query must outlive each emission.
                    _cursor.close();
                }

                return _families;
            }

            @Override
            protected void finalize() {
                // Returns the shared query to its pool when the callable is garbage-collected, not
                // when a subscriber disposes.
                _statement.release();
            }
        });
    }

    @Override
    public io.reactivex.Observable<List<FamilyMemberEntity>> observeMembers() {
        // Acquired once for the observable's lifetime, like the family query above.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM family_member", 0);
        // Watches only family_member, so changes to the family table alone do not re-run this
        // query.
        return RxRoom.createObservable(this.database, false, new String[]{"family_member"}, new Callable<List<FamilyMemberEntity>>() {
            @Override
            public List<FamilyMemberEntity> call() throws Exception {
                Cursor _cursor = androidx.room.util.DBUtil.query(FamilyDaoImpl.this.database, _statement, false, null);

                List _members;
                try {
                    int _cursorIndexOfMemberId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
                    int _cursorIndexOfMemberName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
                    int _cursorIndexOfMemberUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "member_user_id");
                    int _cursorIndexOfMemberFamilyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "member_family_id");
                    int _cursorIndexOfMemberRole = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "member_role");
                    List<FamilyMemberEntity> _result = new ArrayList<>(_cursor.getCount());

                    // Maps each member row in cursor order. The member's family link is read as a
                    // nullable string.
                    while(_cursor.moveToNext()) {
                        String _tmpId = _cursor.isNull(_cursorIndexOfMemberId) ? null : _cursor.getString(_cursorIndexOfMemberId);
                        String _tmpName = _cursor.isNull(_cursorIndexOfMemberName) ? null : _cursor.getString(_cursorIndexOfMemberName);
                        long _tmpUserId = _cursor.getLong(_cursorIndexOfMemberUserId);
                        String _tmpFamilyId = _cursor.isNull(_cursorIndexOfMemberFamilyId) ? null : _cursor.getString(_cursorIndexOfMemberFamilyId);
                        String _tmpFamilyRole = _cursor.isNull(_cursorIndexOfMemberRole) ? null : _cursor.getString(_cursorIndexOfMemberRole);
                        _result.add(new FamilyMemberEntity(_tmpId, _tmpName, _tmpUserId, _tmpFamilyId, _tmpFamilyRole));
                    }

                    _members = _result;
                } finally {
                    // The cursor is closed after each run, while the query stays alive for the
                    // next one.
                    _cursor.close();
                }

                return _members;
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns an empty list because no type converters are needed: every column maps to a String,
     * a long, a Long or a boolean.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
