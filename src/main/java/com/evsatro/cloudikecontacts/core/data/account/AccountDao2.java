package com.evsatro.cloudikecontacts.core.data.account;

import android.database.Cursor;

import androidx.h.a.f;
import androidx.room.RoomDatabase;
import androidx.room.c.c;
import androidx.room.g;
import androidx.room.u;
import androidx.room.v;
import androidx.room.y;

import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity;

import io.reactivex.m;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the accounts table. Every write runs in a try block: l() is reached only when the
 * statement did not throw, and i() always runs in finally.
 */
@SuppressWarnings("unchecked")
public final class AccountDao2 extends AccountDao {
  private final RoomDatabase database;

  private final g<AccountEntity> insertAdapter;

  private final y enabledUpdateStatement;

  private final y allEnabledUpdateStatement;

  private final y allExistUpdateStatement;

  private final y deleteRemovedStatement;

  private final y deleteAllStatement;

  public AccountDao2(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new g<AccountEntity>(database) {
      @Override
      public String a() {
        // INSERT OR IGNORE skips a row that breaks a uniqueness constraint instead of replacing
        // it, so the stored values of an existing row, such as is_enabled, are kept.
        return "INSERT OR IGNORE INTO `accounts` (`id`,`type`,`name`,`contact_count`,`is_enabled`,`is_exist`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void a(f statement, AccountEntity value) {
        // Nullable strings are bound as SQL NULL. The two flags below are stored as 1 or 0.
        if (value.getId() == null) {
          statement.a(1);
        } else {
          statement.a(1, value.getId());
        }
        if (value.getType() == null) {
          statement.a(2);
        } else {
          statement.a(2, value.getType());
        }
        if (value.getName() == null) {
          statement.a(3);
        } else {
          statement.a(3, value.getName());
        }
        statement.a(4, value.getContactCount());
        final int _tmp;
        _tmp = value.isEnabled() ? 1 : 0;
        statement.a(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isExist() ? 1 : 0;
        statement.a(6, _tmp_1);
      }
    };
    this.enabledUpdateStatement = new y(database) {
      @Override
      public String a() {
        final String _query = "UPDATE accounts SET is_enabled = ? WHERE id = ?";
        return _query;
      }
    };
    this.allEnabledUpdateStatement = new y(database) {
      @Override
      public String a() {
        final String _query = "UPDATE accounts SET is_enabled = ?";
        return _query;
      }
    };
    this.allExistUpdateStatement = new y(database) {
      @Override
      public String a() {
        final String _query = "UPDATE accounts SET is_exist = 0";
        return _query;
      }
    };
    this.deleteRemovedStatement = new y(database) {
      @Override
      public String a() {
        final String _query = "DELETE FROM accounts WHERE is_exist = 0";
        return _query;
      }
    };
    this.deleteAllStatement = new y(database) {
      @Override
      public String a() {
        final String _query = "DELETE FROM accounts";
        return _query;
      }
    };
  }

  @Override
  public void insertAccounts(final List<AccountEntity> accounts) {
    this.database.g();
    this.database.h();
    try {
      // plain insert, row ids are not needed
      this.insertAdapter.a((Iterable<AccountEntity>) accounts);
      this.database.l();
    } finally {
      this.database.i();
    }
  }

  @Override
  public void clearAccounts() {
    this.database.g();
    // The statement is taken before the try and handed back in finally, so it is returned even if
    // the delete throws.
    final f _stmt = deleteAllStatement.c();
    this.database.h();
    try {
      _stmt.a();
      this.database.l();
    } finally {
      this.database.i();
      deleteAllStatement.a(_stmt);
    }
  }

  @Override
  public m<List<AccountEntity>> observeAccounts() {
    final String _sql = "SELECT `accounts`.`id` AS `id`, `accounts`.`type` AS `type`, `accounts`.`name` AS `name`, `accounts`.`contact_count` AS `contact_count`, `accounts`.`is_enabled` AS `is_enabled`, `accounts`.`is_exist` AS `is_exist` FROM accounts";
    final u _statement = u.a(_sql, 0);
    return v.a(this.database, false, new String[]{"accounts"}, new Callable<List<AccountEntity>>() {
      @Override
      public List<AccountEntity> call() throws Exception {
        // Each call opens a new cursor and closes it in finally. It builds a fresh list, which is
        // empty, never null, when the table has no rows.
        final Cursor _cursor = c.a(AccountDao2.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfId = androidx.room.c.b.b(_cursor, "id");
          final int _cursorIndexOfType = androidx.room.c.b.b(_cursor, "type");
          final int _cursorIndexOfName = androidx.room.c.b.b(_cursor, "name");
          final int _cursorIndexOfContactCount = androidx.room.c.b.b(_cursor, "contact_count");
          final int _cursorIndexOfEnabled = androidx.room.c.b.b(_cursor, "is_enabled");
          final int _cursorIndexOfExist = androidx.room.c.b.b(_cursor, "is_exist");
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
            // Any nonzero stored value reads as true, not only 1.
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

      // The one query statement is shared by every run of call(), so it is released here rather
      // than at the end of call().
      @Override
      protected void finalize() {
        _statement.a();
      }
    });
  }

  /**
   * Sets is_enabled for every account whose type is in the list. Index 1 takes the flag and the
   * types take indexes 2 to size+1. For three types the IN list needs exactly three placeholders,
   * bound at indexes 2, 3 and 4.
   */
  @Override
  public void updateEnabled(final boolean enabled, final List<String> types) {
    this.database.g();
    StringBuilder _stringBuilder = androidx.room.c.f.a();
    _stringBuilder.append("UPDATE accounts SET is_enabled = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE type IN (");
    final int _inputSize = types.size();
    androidx.room.c.f.a(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled on each call because the SQL text changes with the list size, unlike the fixed
    // statements kept in fields.
    final f _stmt = this.database.a(_sql);
    final int _tmp;
    _tmp = enabled ? 1 : 0;
    _stmt.a(1, _tmp);
    int _argIndex = 2;
    for (String _item : types) {
      // A null type is bound as NULL, and "type IN (NULL)" matches no row, so it updates nothing.
      if (_item == null) {
        _stmt.a(_argIndex);
      } else {
        _stmt.a(_argIndex, _item);
      }
      _argIndex++;
    }
    this.database.h();
    try {
      _stmt.a();
      this.database.l();
    } finally {
      this.database.i();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
