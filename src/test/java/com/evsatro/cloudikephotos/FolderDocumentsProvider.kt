/*
 * A DocumentsProvider over one directory, held in the companion's dir, that stands in for the
 * folder a user picks. folder() sets dir, registers the provider with Robolectric under a fixed
 * authority and returns a tree Uri rooted at the ROOT document. Code that writes into that tree
 * creates files through createDocument and fills them through openDocument. Document ids are plain
 * file names inside dir. Roots and child listings come back as empty cursors.
 */
package com.evsatro.cloudikephotos

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import java.io.File

/** Test helper: the folder a user picks for downloads, a documents provider over one directory. */
class FolderDocumentsProvider : DocumentsProvider() {

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)).apply {
            // Only ROOT reports the directory MIME type. Every document reports
            // FLAG_DIR_SUPPORTS_CREATE.
            addRow(arrayOf(documentId, if (documentId == ROOT) Document.MIME_TYPE_DIR else "application/octet-stream", Document.FLAG_DIR_SUPPORTS_CREATE))
        }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID))

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, documentId), ParcelFileDescriptor.parseMode(mode))

    /**
     * The display name becomes both the file name and the document id. If the file already exists,
     * createNewFile leaves it in place, so two documents with the same name share one file.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        File(dir, displayName).createNewFile()
        return displayName
    }

    /**
     * Every id counts as a child of any parent, so tree Uri checks always pass.
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String) = true

    companion object {
        private const val AUTHORITY = "test.documents"
        private const val ROOT = "root"
        /**
         * Shared by every instance. Reading it before folder() has run throws, and each later
         * folder() call points all instances at the new directory.
         */
        lateinit var dir: File

        /** Registers the provider over the directory and returns the tree Uri of its folder. */
        fun folder(directory: File): Uri {
            dir = directory.apply { mkdirs() }
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                // DocumentsProvider refuses to attach unless it is exported, grants Uri
                // permissions and is protected by MANAGE_DOCUMENTS on both read and write.
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }
}
