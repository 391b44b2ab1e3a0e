/*
 * Creates and versions the SQLite file subscriptions.db, which holds four tables: available
 * subscriptions, the user's subscriptions, the user's orders, and a one-column table of
 * subscription ids. Column name constants are shared across the tables, so the same name such as
 * "created" or "synced" means the same column name in each. Upgrading drops every table and
 * recreates it empty, so stored rows do not survive a version change.
 */
package com.evsatro.evsatro.subscriptions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SubscriptionsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * discards all data in the four tables.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "subscriptions.db";
    private static final String SUBSCRIPTIONS_TABLE_NAME = "subscriptions";

    /**
     * "_id" is the primary key in every table; AUTOINCREMENT keeps SQLite from reusing ids of
     * deleted rows.
     */
    private static final String PRIMARY_ID = "_id";
    private static final String SUBSCRIPTION_ID = "subscription_id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String SIZE = "size";
    private static final String CREATED = "created";
    private static final String UPDATED = "updated";
    private static final String PRICE_AMOUNT_MICROS = "price_amount_micros";
    private static final String PRICE_CURRENCY_CODE = "price_currency_code";
    private static final String PRICE = "price";
    private static final String RECURRENCE = "recurrence";
    /**
     * Stored as INTEGER with default 0 in every table that has it, so new rows start unsynced
     * unless a value is given.
     */
    private static final String SYNCED = "synced";

    private static final String USER_SUBSCRIPTIONS_TABLE_NAME = "user_subscriptions";
    /**
     * Column of user_subscriptions and user_orders only.
     */
    private static final String EXPIRED = "expired";
    private static final String TOKEN = "token";
    private static final String AUTO_RENEWING = "auto_renewing";

    private static final String USER_ORDERS_TABLE_NAME = "user_orders";
    /**
     * The unique key of user_orders, which plays the role subscription_id plays in the other
     * tables.
     */
    private static final String PURCHASE_ID = "purchase_id";
    private static final String TYPE = "type";

    private static final String ALIEN_SUBSCRIPTIONS_TABLE_NAME = "alien_subscriptions";

    public SubscriptionsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE ON CONFLICT REPLACE means inserting a row whose subscription_id already exists
        // deletes the old row and inserts the new one. The replacement gets a new _id, and columns
        // left out of the insert fall back to NULL or their default rather than keeping old
        // values.
        String SQL_CREATE_SUBSCRIPTIONS_TABLE = "CREATE TABLE " + SUBSCRIPTIONS_TABLE_NAME + " ("
                + PRIMARY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SUBSCRIPTION_ID + " TEXT NOT NULL,"
                + NAME + " TEXT NOT NULL,"
                + DESCRIPTION + " TEXT,"
                + SIZE + " INTEGER NULL,"
                + CREATED + " INTEGER NULL,"
                + UPDATED + " INTEGER NULL,"
                + PRICE_AMOUNT_MICROS + " INTEGER NULL,"
                + PRICE_CURRENCY_CODE + " TEXT NULL,"
                + PRICE + " TEXT NULL,"
                + RECURRENCE + " INTEGER DEFAULT(0),"
                + SYNCED + " INTEGER DEFAULT(0),"
                + "UNIQUE (" + SUBSCRIPTION_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(SQL_CREATE_SUBSCRIPTIONS_TABLE);

        // Same replace-on-duplicate rule keyed by subscription_id, so a user holds at most one row
        // per subscription.
        String SQL_CREATE_USER_SUBSCRIPTIONS_TABLE = "CREATE TABLE " + USER_SUBSCRIPTIONS_TABLE_NAME + " ("
                + PRIMARY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SUBSCRIPTION_ID + " TEXT NOT NULL,"
                + CREATED + " INTEGER NULL,"
                + UPDATED + " INTEGER NULL,"
                + EXPIRED + " INTEGER NULL,"
                + TOKEN + " TEXT NULL,"
                + AUTO_RENEWING + " INTEGER DEFAULT(0),"
                + SYNCED + " INTEGER DEFAULT(0),"
                + "UNIQUE (" + SUBSCRIPTION_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(SQL_CREATE_USER_SUBSCRIPTIONS_TABLE);

        // Duplicates are detected on purchase_id, not subscription_id; type defaults to 0.
        String SQL_CREATE_USER_ORDERS_TABLE = "CREATE TABLE " + USER_ORDERS_TABLE_NAME + " ("
                + PRIMARY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PURCHASE_ID + " TEXT NOT NULL,"
                + NAME + " TEXT NOT NULL,"
                + DESCRIPTION + " TEXT,"
                + CREATED + " INTEGER NULL,"
                + UPDATED + " INTEGER NULL,"
                + EXPIRED + " INTEGER NULL,"
                + SIZE + " INTEGER NULL,"
                + TYPE + " INTEGER DEFAULT(0),"
                + PRICE_AMOUNT_MICROS + " INTEGER NULL,"
                + PRICE_CURRENCY_CODE + " TEXT NULL,"
                + PRICE + " TEXT NULL,"
                + RECURRENCE + " INTEGER DEFAULT(0),"
                + SYNCED + " INTEGER DEFAULT(0),"
                + "UNIQUE (" + PURCHASE_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(SQL_CREATE_USER_ORDERS_TABLE);

        // Only an id column besides the key, so a duplicate insert just replaces the row with a
        // fresh _id.
        String SQL_CREATE_ALIEN_SUBSCRIPTIONS_TABLE = "CREATE TABLE " + ALIEN_SUBSCRIPTIONS_TABLE_NAME + " ("
                + PRIMARY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SUBSCRIPTION_ID + " TEXT NOT NULL,"
                + "UNIQUE (" + SUBSCRIPTION_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(SQL_CREATE_ALIEN_SUBSCRIPTIONS_TABLE);
    }

    /**
     * Ignores oldVersion and newVersion and rebuilds everything. A migration that must keep data
     * would need to replace these drops.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SUBSCRIPTIONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + USER_SUBSCRIPTIONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + USER_ORDERS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ALIEN_SUBSCRIPTIONS_TABLE_NAME);
        onCreate(db);
    }
}
