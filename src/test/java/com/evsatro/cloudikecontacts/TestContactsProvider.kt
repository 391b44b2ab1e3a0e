/*
 * Maps each content Uri to the table named by its first path segment and passes query, insert,
 * delete and update straight to that SQLite table. The caller's selection, arguments and sort run
 * as plain SQL, and no change notifications are sent.
 */
package com.evsatro.cloudikecontacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Robolectric has no contacts provider: this one keeps raw_contacts and data rows (the columns of
 * ContactsContract the library reads and writes) in an in-memory SQLite database.
 */
class TestContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // create(null) opens an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT, aggregation_mode INTEGER, deleted INTEGER DEFAULT 0)")
        // Appends columns data1 through data15, joined as "data1, data2, …, data15".
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, phonetic_name TEXT, " +
            (1..15).joinToString { "data$it" } + ")")
        return true
    }

    /**
     * For example, a Uri ending in /raw_contacts/5 still names raw_contacts, but the id is
     * ignored, so only the selection narrows which rows are hit.
     */
    private fun table(uri: Uri) = uri.pathSegments[0]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query(table(uri), projection, selection, args, null, null, sort)

    /**
     * insertOrThrow throws on failure instead of returning -1. The new row id is appended to the
     * given Uri, which addContact parses back.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        db.delete(table(uri), selection, args)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update(table(uri), values, selection, args)

    override fun getType(uri: Uri): String? = null
}
