/*
 * Lists non-empty images and videos from the MediaStore files table as LocalItem objects, sorted
 * by date taken, newest first. queryLocalItems runs the query, readItems walks and closes the
 * cursor, and readItem maps one row by column index, so those indices depend on the order of
 * projection.
 */
package com.evsatro.cloudikelocalfs

import android.database.Cursor
import android.provider.MediaStore
import android.util.Log

class FsContentProvider {
    private val storage: ExternalStorage = ExternalStorage()

    private var ready = true

    /**
     * Order matters because readItem reads by index: 0 name, 1 modified date, 2 path, 3 MIME type,
     * 4 size.
     */
    private val projection = arrayOf(
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE,
    )

    fun queryLocalItems(): List<LocalItem> {
        val resolver = LocalFs.context.contentResolver
        // Non-empty images and videos only
        val selection = "${MediaStore.Files.FileColumns.SIZE}!=0 AND " +
                "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR " +
                "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"

        var c: Cursor?
        try {
            c = resolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC"
            )
        } catch (e: SecurityException) {
            // Without storage permission the query throws, and the null cursor then yields an
            // empty list.
            Log.e("MediaStore", "permission denial", e)
            c = null
        }
        return readItems(c)
    }

    private fun readItems(cursor: Cursor?) : List<LocalItem> {
        if (cursor != null) {
            val items = try {
                (0 until cursor.count).map {
                    // Each row is visited by position, and the finally block closes the cursor
                    // even if reading a row fails.
                    cursor.moveToPosition(it)
                    readItem(cursor)
                }
            } finally {
                cursor.close()
            }
            return items
        }
        return ArrayList()
    }
    
    private fun readItem(cursor: Cursor): LocalItem {
        val name = cursor.getString(0) ?: ""
        val path = cursor.getString(2)
        // A null name or MIME type becomes empty, and an empty MIME type maps to DIR.
        val mimeType = cursor.getString(3) ?: ""
        val type = LocalItem.FileType.fromMimeType(mimeType)
        // DATE_MODIFIED is in seconds
        val modifiedTime = cursor.getLong(1) * 1000
        val size = cursor.getLong(4)
        val rights = ""
        return LocalItem(name, path, type, modifiedTime, size, rights)
    }   
}
