/*
 * Saves a download as a new document inside a storage-access tree granted at destUri.
 * createDocFile must succeed before openStream, which opens a writable file descriptor on that
 * document through the content resolver. The document has its final name from creation, so commit
 * only closes the stream. discard closes the stream and deletes the document, and scanMedia does
 * nothing.
 */
package com.evsatro.cloudikephotos.core.download

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Because this is a data class, equality and hashCode use only destUri and the two flags, not the
 * document or stream state.
 */
internal data class DestUriContext(
    val destUri: Uri,
    override val isPassToScan: Boolean,
    override val isFamily: Boolean,
) : DownloadDestination() {

    private var docFile: DocumentFile? = null
    private var outputStream: FileOutputStream? = null

    private val logTag = "PhDestUriCtx" + isFamily.toFlagSuffix()

    @Throws(SaveFileException::class)
    fun createDocFile(fileName: String, mimeType: String) {
        val rootDoc = DocumentFile.fromTreeUri(PhotoManager.context, destUri)
            ?: throw SaveFileException("Error opening root doc tree for uri $destUri")

        val file = File(fileName)
        val fileBaseName = file.nameWithoutExtension
        // A blank mimeType is replaced by the type mapped from the file extension, e.g. the lookup
        // of "png" for "b.png"; if nothing is mapped, the blank value is kept.
        val actualMimeType = mimeType.ifBlank {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: mimeType
        }
        docFile = rootDoc.createFile(actualMimeType, fileBaseName)
            ?: throw SaveFileException("Error creating temp doc file " +
                    "'$fileBaseName', mime-type '$actualMimeType' under uri ${rootDoc.uri}")
    }

    @Throws(FileNotFoundException::class)
    override fun openStream(): FileOutputStream {
        if (outputStream == null) {
            val fileDescUri = docFile?.uri
            Logger.getDefaultLogger().verbose(logTag, "Opening file descriptor and stream for doc file uri '$fileDescUri'")
            // Throws IllegalStateException when createDocFile has not created a document.
            checkNotNull(fileDescUri)
            val fd = PhotoManager.context.contentResolver
                .openFileDescriptor(fileDescUri, "w")
            // Closing this stream also closes the file descriptor.
            outputStream = ParcelFileDescriptor.AutoCloseOutputStream(fd)
        }
        return outputStream!!
    }

    override fun closeStream() {
        try {
            outputStream?.close()
        } catch (_: Exception) {
        }
        outputStream = null
    }

    override fun commit() {
        closeStream()
    }

    override fun discard(throwable: Throwable) {
        closeStream()
        docFile?.let {
            Logger.getDefaultLogger().verbose(logTag, "Deleting destination doc file: ${it.uri}")
            it.delete()
        } ?: Logger.getDefaultLogger().verbose(logTag, "Doc file not created, skipping deletion")
        docFile = null
    }

    override fun scanMedia() {
        if (isPassToScan) {
            // No media scan is done for document destinations
        }
    }

    fun getDocFile(): DocumentFile? {
        return docFile
    }
}
