/*
 * Builds the Room open helper for the contacts database and hands out its account DAO.
 * createOpenHelper wraps a delegate whose hooks create, drop, validate and open the schema at
 * version 1, and passes lifecycle events on to any registered RoomDatabase callbacks. The helper
 * is then built with the configuration's SQLite factory. clearAllTables empties accounts in a
 * transaction, the invalidation tracker watches that table, and accountDao lazily creates one
 * AccountDaoImpl for this database object.
 */
package com.evsatro.cloudikecontacts.core.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evsatro.cloudikecontacts.core.data.account.AccountDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Room database with the single table accounts. The CREATE TABLE in createAllTables and the expected
 * TableInfo in onValidateSchema describe the same table and must change together.
 */
public final class ContactDatabase_Impl extends ContactDatabase {
    /**
     * Volatile so that threads reading this field without the lock in accountDao see a DAO that
     * was published inside the synchronized block.
     */
    private volatile com.evsatro.cloudikecontacts.core.data.account.AccountDao accountDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 is the schema version Room compares with the stored version to decide whether
        // migrations run.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `contact_count` INTEGER NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_accounts_type` ON `accounts` (`type`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room reads this row on open and compares the stored identity hash with the first
                // hash passed to RoomOpenHelper below, so the two literals must stay equal.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c20e8fcbed4bf2c8ae45323e9c2b06a7')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // The table is dropped before the callbacks run. Each entry of mCallbacks is used as a
                // RoomDatabase.Callback, and a null mCallbacks means none run.
                db.execSQL("DROP TABLE IF EXISTS `accounts`");
                if (ContactDatabase_Impl.this.mCallbacks != null) {
                    int size = ContactDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) ContactDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // Room calls this only after createAllTables has built a new database, so
                // registered callbacks see the finished tables.
                if (ContactDatabase_Impl.this.mCallbacks != null) {
                    int size = ContactDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) ContactDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored in mDatabase before the tracker is set up and the callbacks run.
                ContactDatabase_Impl.this.mDatabase = db;
                ContactDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (ContactDatabase_Impl.this.mCallbacks != null) {
                    int size = ContactDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) ContactDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Room calls this before running migrations. Any FTS sync triggers are dropped,
                // and the empty onPostMigrate below recreates nothing.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // All six expected columns are NOT NULL with no default, and only id has primary
                // key position 1, matching the CREATE TABLE above.
                HashMap columns = new HashMap(6);
                columns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                columns.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                columns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columns.put("contact_count", new TableInfo.Column("contact_count", "INTEGER", true, 0, null, 1));
                columns.put("is_enabled", new TableInfo.Column("is_enabled", "INTEGER", true, 0, null, 1));
                columns.put("is_exist", new TableInfo.Column("is_exist", "INTEGER", true, 0, null, 1));
                HashSet foreignKeys = new HashSet(0);
                HashSet indices = new HashSet(1);
                // The index is non-unique and covers only type, the same index that
                // createAllTables creates.
                indices.add(new TableInfo.Index("index_accounts_type", false, Arrays.asList(new String[]{"type"})));
                TableInfo expected = new TableInfo("accounts", columns, foreignKeys, indices);
                TableInfo existing = TableInfo.read(db, "accounts");
                // Example: a stored accounts table without is_exist reads back with five columns,
                // so equals fails. The message below then shows both descriptions, and Room
                // refuses to open the database.
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "accounts(com.evsatro.cloudikecontacts.core.data.entity.AccountEntity).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }
        }, "c20e8fcbed4bf2c8ae45323e9c2b06a7", "7e7b23580e42b7eb00494fddc0c84967");
        // The configuration's name is passed through, so a null name gives an in-memory database;
        // openHelper receives the SQLite create, upgrade and open events.
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, unless the database allows main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // The DELETE runs in a transaction; endTransaction in finally rolls it back if the
            // statement throws before setTransactionSuccessful.
            super.beginTransaction();
            db.execSQL("DELETE FROM `accounts`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only accounts is observed; the two empty maps mean there are no shadow tables and no
        // views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "accounts");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        Map<Class<?>, List<Class<?>>> converters = new HashMap();
        // Room uses this map to match the converters supplied at build time to the DAO that needs
        // them.
        converters.put(com.evsatro.cloudikecontacts.core.data.account.AccountDao.class, AccountDaoImpl.getRequiredConverters());
        return converters;
    }

    @Override
    public com.evsatro.cloudikecontacts.core.data.account.AccountDao accountDao() {
        com.evsatro.cloudikecontacts.core.data.account.AccountDao accountDao;
        // Fast path without the lock once the DAO exists. The second null check inside the block
        // stops two threads from each creating an AccountDaoImpl.
        if (this.accountDao != null) {
            return this.accountDao;
        }
        synchronized (this) {
            if (this.accountDao == null) {
                this.accountDao = new AccountDaoImpl(this);
            }
            accountDao = this.accountDao;
        }
        return accountDao;
    }
}
