/*
 * Stores and reads device accounts in the accounts table of a Room database. insertAccounts adds
 * rows and skips any row that would break a table constraint. clearAccounts empties the table, and
 * updateEnabled sets is_enabled on every row whose type is in a given list. observeAccounts emits
 * the whole table sorted by id on subscription, and again after each change Room reports for that
 * table. Each write opens its own transaction on the calling thread, and observeAccounts is the
 * only read.
 */
package com.evsatro.cloudikecontacts.core.data.account;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the accounts table. Every write runs in a try block: setTransactionSuccessful() is reached only when the
 * statement did not throw, and endTransaction() always runs in finally.
 */
@SuppressWarnings("unchecked")
public final class AccountDaoImpl extends AccountDao {
  private final RoomDatabase database;

  /**
   * Binds one AccountEntity per run of the INSERT OR IGNORE. A row that clashes with a constraint,
   * such as a repeated key, is dropped without an exception, and the stored row keeps its old
   * values.
   */
  private final EntityInsertionAdapter<AccountEntity> insertAdapter;

  private final SharedSQLiteStatement enabledUpdateStatement;

  private final SharedSQLiteStatement allEnabledUpdateStatement;

  private final SharedSQLiteStatement allExistUpdateStatement;

  private final SharedSQLiteStatement deleteRemovedStatement;

  /**
   * Backs clearAccounts. acquire hands out a cached compiled statement and release gives it back,
   * so every use must sit between that pair.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public AccountDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<AccountEntity>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `accounts` (`id`,`type`,`name`,`contact_count`,`is_enabled`,`is_exist`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AccountEntity value) {
        // Null strings go in as SQL NULL because bindString does not accept null.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getType());
        }
        if (value.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getName());
        }
        statement.bindLong(4, value.getContactCount());
        // Booleans are stored as integers, true as 1 and false as 0, which matches the != 0 test
        // used when rows are read back.
        final int _tmp;
        _tmp = value.isEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isExist() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
      }
    };
    this.enabledUpdateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE accounts SET is_enabled = ? WHERE id = ?";
        return _query;
      }
    };
    this.allEnabledUpdateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE accounts SET is_enabled = ?";
        return _query;
      }
    };
    this.allExistUpdateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE accounts SET is_exist = 0";
        return _query;
      }
    };
    this.deleteRemovedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM accounts WHERE is_exist = 0";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM accounts";
        return _query;
      }
    };
  }

  @Override
  public void insertAccounts(final List<AccountEntity> accounts) {
    // Fails fast when called inside a suspending transaction, where this blocking write is not
    // allowed.
    this.database.assertNotSuspendingTransaction();
    // The whole list is one transaction, so an exception on any entity also undoes the rows
    // inserted before it.
    this.database.beginTransaction();
    try {
      // plain insert, row ids are not needed
      this.insertAdapter.insert((Iterable<AccountEntity>) accounts);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void clearAccounts() {
    this.database.assertNotSuspendingTransaction();
    // The statement is taken before the transaction begins and given back only after
    // endTransaction, so no other caller reuses it while this delete runs.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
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
  public Observable<List<AccountEntity>> observeAccounts() {
    // Columns are aliased to their bare names so the lookups by name below find them, and ORDER BY
    // id fixes the order of each emitted list.
    final String _sql = "SELECT `accounts`.`id` AS `id`, `accounts`.`type` AS `type`, `accounts`.`name` AS `name`, `accounts`.`contact_count` AS `contact_count`, `accounts`.`is_enabled` AS `is_enabled`, `accounts`.`is_exist` AS `is_exist` FROM accounts ORDER BY id";
    // The query is compiled once with no arguments and reused on every re-run of the callable,
    // since its text never changes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom runs this callable once on subscription and again each time the accounts table is
    // reported as changed. Each run emits a fresh list, and the Observable does not complete on
    // its own.
    return RxRoom.createObservable(this.database, new String[]{"accounts"}, new Callable<List<AccountEntity>>() {
      @Override
      public List<AccountEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(AccountDaoImpl.this.database, _statement, false, null);
        try {
          // Indexes are resolved by column name on each run and throw if a column is absent, so
          // the code never relies on column positions.
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfContactCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "contact_count");
          final int _cursorIndexOfEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfExist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpContactCount;
            _tmpContactCount = _cursor.getInt(_cursorIndexOfContactCount);
            final boolean _tmpEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            // Any nonzero stored value reads as true: 2 gives true and 0 gives false.
            _tmpEnabled = _tmp != 0;
            final boolean _tmpExist;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfExist);
            _tmpExist = _tmp_1 != 0;
            final AccountEntity _item;
            _item = new AccountEntity(_tmpId,_tmpType,_tmpName,_tmpContactCount,_tmpEnabled,_tmpExist);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when the callable is garbage-collected, because the
      // callable may run again at any time while the Observable lives.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void updateEnabled(final boolean enabled, final List<String> types) {
    this.database.assertNotSuspendingTransaction();
    // The SQL is built on each call because the number of placeholders follows types.size(). For
    // ["a","b"] it becomes UPDATE accounts SET is_enabled = ? WHERE type IN (?,?), with the flag
    // at index 1 and the types at 2 and 3. An empty list gives IN (), which matches no row.
    StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE accounts SET is_enabled = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE type IN (");
    final int _inputSize = types.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    final int _tmp;
    _tmp = enabled ? 1 : 0;
    _stmt.bindLong(1, _tmp);
    int _argIndex = 2;
    for (String _item : types) {
      // A null type is bound as NULL, which never equals a stored type under IN, so it matches
      // nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * No type converters are needed, because every column maps to a string, an int, or a boolean
   * stored as an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
