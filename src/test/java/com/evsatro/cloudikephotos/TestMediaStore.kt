package com.evsatro.cloudikephotos

import android.content.ContentProvider
import android.content.ContentResolver.QUERY_ARG_LIMIT
import android.content.ContentResolver.QUERY_ARG_OFFSET
import android.content.ContentResolver.QUERY_ARG_SQL_GROUP_BY
import android.content.ContentResolver.QUERY_ARG_SQL_SELECTION
import android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS
import android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import org.robolectric.Robolectric
import java.io.File

/**
 * Robolectric has no media store: this is the test device's. It keeps the images and videos a test
 * puts in (file on disk, its folder as bucket, dates, size, type) in an in-memory SQLite table and
 * answers MediaStore's images, video and files collections with the device's columns, honouring
 * selection, group, sort, limit and offset; an item's Uri opens its file. The id column also goes
 * by the name the photos scan reads it by, and a projection naming no column gets every column.
 */
class TestMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, mime_type TEXT, media_type INTEGER, " +
            "bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, width INTEGER, height INTEGER, _size INTEGER)")
        return true
    }

    /** Puts a file in as the device's media scanner would; returns its Uri in its collection. */
    fun put(file: File, mime: String, takenAt: Long, width: Int = 1600, height: Int = 1200): Uri {
        val video = mime.startsWith("video")
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return insert(collection, ContentValues().apply {
            put(FileColumns.DATA, file.path); put(FileColumns.DISPLAY_NAME, file.name); put(FileColumns.MIME_TYPE, mime)
            put(FileColumns.BUCKET_ID, file.parentFile!!.path.lowercase().hashCode().toString()); put(FileColumns.BUCKET_DISPLAY_NAME, file.parentFile!!.name)
            put(FileColumns.DATE_TAKEN, takenAt); put(FileColumns.DATE_ADDED, file.lastModified() / 1000); put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
            put(FileColumns.WIDTH, width); put(FileColumns.HEIGHT, height); put(FileColumns.SIZE, file.length())
        })
    }

    /** The collection's rows (images, videos or all files), or one item's. */
    private fun where(uri: Uri): String {
        val type = when (uri.pathSegments[1]) {
            "images" -> "media_type=${FileColumns.MEDIA_TYPE_IMAGE}"
            "video" -> "media_type=${FileColumns.MEDIA_TYPE_VIDEO}"
            else -> "1"
        }
        return uri.lastPathSegment!!.toLongOrNull()?.let { "$type AND _id=$it" } ?: type
    }

    private fun columns(projection: Array<String>?) =
        (projection.orEmpty().filter { it.isNotEmpty() }.ifEmpty { listOf("*") } + "_id AS \"\"").toTypedArray()

    override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, signal: CancellationSignal?): Cursor {
        val a = args ?: Bundle.EMPTY
        val limit = if (a.containsKey(QUERY_ARG_LIMIT)) "${a.getInt(QUERY_ARG_OFFSET)},${a.getInt(QUERY_ARG_LIMIT)}" else null
        return db.query("files", columns(projection), rows(uri, a.getString(QUERY_ARG_SQL_SELECTION)), a.getStringArray(QUERY_ARG_SQL_SELECTION_ARGS),
            a.getString(QUERY_ARG_SQL_GROUP_BY), null, a.getString(QUERY_ARG_SQL_SORT_ORDER), limit)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        query(uri, projection, Bundle().apply {
            putString(QUERY_ARG_SQL_SELECTION, selection); putStringArray(QUERY_ARG_SQL_SELECTION_ARGS, args); putString(QUERY_ARG_SQL_SORT_ORDER, sort)
        }, null)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val type = if (values!!.getAsString(FileColumns.MIME_TYPE).startsWith("video")) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE
        return Uri.withAppendedPath(uri, db.insertOrThrow("files", null, ContentValues(values).apply { put(FileColumns.MEDIA_TYPE, type) }).toString())
    }

    private fun rows(uri: Uri, selection: String?) = listOfNotNull(where(uri), selection?.let { "($it)" }).joinToString(" AND ")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("files", rows(uri, selection), args)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = db.update("files", values, rows(uri, selection), args)

    override fun getType(uri: Uri): String? = query(uri, arrayOf(FileColumns.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        query(uri, arrayOf(FileColumns.DATA), null, null, null).use {
            it.moveToFirst()
            ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
        }

    companion object {
        /** Registers a new, empty store as the device's media store for this test. */
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
