/*
 * Writes a download to a temporary file beside destFilePath and renames it to that path on commit.
 * If asked, it then passes the path to the media scanner. createTempFile has to run before
 * openStream and checkFreeSpace, which reads the temp file with !!. On failure, onError closes the
 * stream and deletes the temporary file.
 */
package com.evsatro.cloudikefiles.core.download

import android.media.MediaScannerConnection
import com.evsatro.cloudikefiles.cache.FileUtil
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.logging.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class FileDestination(val destFilePath: String, override val isPassToScan: Boolean) : DownloadDestination() {
    private var tempFile: File? = null
    private var outputStream: FileOutputStream? = null

    fun createTempFile() {
        // This only picks a path. The file itself is created later, when openStream opens it.
        tempFile = File(generateTempPath(destFilePath))
    }

    // Picks the first "<path>.DNL<n>" that does not exist yet
    private fun generateTempPath(s: String): String {
        // If "a.txt.DNL0" and "a.txt.DNL1" exist, the result is "a.txt.DNL2".
        for (idx in 0..Integer.MAX_VALUE) {
            val tmp = "$s.DNL$idx"
            File(tmp).apply {
                if (!exists()) return tmp
            }
        }
        return "$s.DNL${Integer.MAX_VALUE}"
    }

    @Throws(FileNotFoundException::class)
    override fun openStream(): FileOutputStream {
        if (outputStream == null) {
            Logger.getDefaultLogger().verbose(
                TAG,
                "Opening output stream for '${tempFile?.absolutePath}"
            )
            // FileOutputStream creates the file, or truncates it if it is already there.
            outputStream = FileOutputStream(tempFile)
        }
        return outputStream!!
    }

    override fun closeStream() {
        try {
            outputStream?.close()
        } catch (e: Exception) {
        }
        outputStream = null
    }

    override fun onError(throwable: Throwable) {
        closeStream()
        tempFile?.let { f ->
            Logger.getDefaultLogger().verbose(
                TAG,
                "Deleting temporary local file: ${f.absolutePath}"
            )
            // The result of delete is ignored.
            f.delete()
        } ?: run { Logger.getDefaultLogger().verbose(TAG, "Temp file not created, skipping deletion") }
        tempFile = null
    }

    override fun commit() {
        Logger.getDefaultLogger().verbose(
            TAG,
            "Renaming temporary file to original name: '${tempFile?.absolutePath}' -> '$destFilePath'"
        )
        // renameTo returning false raises IOException. If tempFile is null, the comparison is null
        // == false, which is false, so nothing is renamed or thrown.
        if (tempFile?.renameTo(File(destFilePath)) == false) {
            throw IOException("Can't rename '${tempFile?.absolutePath}' to '$destFilePath'")
        }
        // Clearing the field stops a later onError from deleting the file that now sits at
        // destFilePath.
        tempFile = null
    }

    override fun onComplete() {
        if (isPassToScan) {
            // The scan is requested without mime types or a callback, and it runs asynchronously.
            MediaScannerConnection.scanFile(
                FileManager.appContext,
                arrayOf(destFilePath),
                null,
                null
            )
        }
    }

    @Throws(NotEnoughSpaceException::class, FileNotFoundException::class)
    override fun checkFreeSpace(requiredBytes: Long) {
        // Space is measured on the temp file's parent directory, which is also destFilePath's
        // directory because the temp path only adds a suffix. A missing parent or a null space
        // result both reach the else branch.
        tempFile!!.parentFile?.let { FileUtil.freeSpace(it) }.apply {
            if (this != null) {
                Logger.getDefaultLogger()
                    .verbose("FsDestFileCtx", "Free space $this; required: $requiredBytes")
                // The comparison is strict, so free space exactly equal to requiredBytes passes.
                if (this < requiredBytes) {
                    throw NotEnoughSpaceException("File $tempFile", requiredBytes, this)
                }
            } else {
                Logger.getDefaultLogger().error(TAG, "Can't get parent file of $tempFile")
                throw FileNotFoundException("Parent of '${tempFile!!.absolutePath}'")
            }
        }
    }

    companion object {
        private const val TAG = "FsDestFileCtx"
    }
}
