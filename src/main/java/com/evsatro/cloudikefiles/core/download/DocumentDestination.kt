/*
 * Writes a download into a new document under a Storage Access Framework tree URI. Call
 * createDocFile first: openStream and checkFreeSpace both read the created document's uri and fail
 * checkNotNull without it. openStream keeps one stream open for reuse. commit only closes that
 * stream, and onError closes it and deletes the partly written document.
 */
package com.evsatro.cloudikefiles.core.download

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import androidx.documentfile.provider.DocumentFile
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.logging.Logger
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * As a data class, its equality and hash use only destDirUri and isPassToScan, never the document
 * or stream state held in the body.
 */
data class DocumentDestination(
    val destDirUri: Uri,
    override val isPassToScan: Boolean
) : DownloadDestination() {
    private var docFile: DocumentFile? = null
    private var outputStream: FileOutputStream? = null

    @Throws(FileNotFoundException::class)
    fun createDocFile(fileName: String, mimeType: String) {
        // A null root and a failed createFile both end as FileNotFoundException, so callers deal
        // with a single exception type.
        val root = DocumentFile.fromTreeUri(FileManager.appContext, destDirUri)
            ?: throw FileNotFoundException("Error opening root doc tree for uri $destDirUri")
        docFile = root.createFile(mimeType, fileName)
            ?: throw FileNotFoundException(
                "Error creating temp doc file '$fileName', mime-type '$mimeType' under uri ${root.uri}"
            )
    }

    @Throws(FileNotFoundException::class)
    override fun openStream(): FileOutputStream {
        // The stream is opened once and handed back on each later call until closeStream clears
        // the field, so all writes go to the same descriptor.
        if (outputStream == null) {
            val uri = docFile?.uri
            Logger.getDefaultLogger().verbose(
                TAG,
                "Opening file descriptor and stream for doc file uri '$uri'"
            )
            checkNotNull(uri)
            val descriptor = FileManager.appContext.contentResolver.openFileDescriptor(uri, "w")
            // AutoCloseOutputStream closes the descriptor along with the stream, so closeStream
            // frees both.
            outputStream = ParcelFileDescriptor.AutoCloseOutputStream(descriptor)
        }
        return outputStream!!
    }

    override fun closeStream() {
        try {
            // Close errors are swallowed and the field is still cleared, so commit and onError
            // always get past this step.
            outputStream?.close()
        } catch (e: Exception) {
        }
        outputStream = null
    }

    override fun commit() {
        // The document already has its final name, so commit has no rename step and only closes
        // the stream.
        closeStream()
    }

    override fun onError(throwable: Throwable) {
        closeStream()
        docFile?.let { f ->
            Logger.getDefaultLogger().verbose(
                TAG,
                "Deleting destination doc file: ${f.uri}"
            )
            // The result of delete is ignored, so a failed delete is not reported.
            f.delete()
        } ?: run { Logger.getDefaultLogger().verbose(TAG, "Doc file not created, skipping deletion") }
        // Clearing the reference keeps a second onError from deleting again.
        docFile = null
    }

    override fun onComplete() {
        if (isPassToScan) {
            // Document files are not passed to the media scanner
        }
    }

    @Throws(NotEnoughSpaceException::class, FileNotFoundException::class)
    override fun checkFreeSpace(requiredBytes: Long) {
        val uri = docFile?.uri
        Logger.getDefaultLogger().verbose(
            TAG, "Obtaining free space from doc file uri '$uri'"
        )
        checkNotNull(uri)
        // Free space is f_bavail * f_bsize: 1000 free blocks of 4096 bytes give 4,096,000 bytes. A
        // null descriptor, null stats or ErrnoException all give 0.
        var freeSpace = FileManager.appContext.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
            try {
                val stats = Os.fstatvfs(fd.fileDescriptor)
                stats?.run { f_bavail * f_bsize } ?: 0L
            } catch (e: ErrnoException) {
                0L
            }
        } ?: 0L
        // Zero is taken to mean unknown. It logs a warning and lets the download go ahead instead
        // of failing.
        if (freeSpace == 0L) {
            Logger.getDefaultLogger()
                .warn(TAG, "Can't determine free space for uri '$uri'")
        } else {
            Logger.getDefaultLogger()
                .verbose(TAG, "Free space for '$uri': $freeSpace; required: $requiredBytes")
            // The comparison is strict, so free space equal to requiredBytes passes.
            if (freeSpace < requiredBytes) {
                throw NotEnoughSpaceException("Uri $uri", requiredBytes, freeSpace)
            }
        }
    }

    override fun toString(): String {
        return "DestUriContext(destDirUri=$destDirUri, isPassToScan=$isPassToScan)"
    }

    companion object {
        private const val TAG = "FsDestUriCtx"
    }
}
