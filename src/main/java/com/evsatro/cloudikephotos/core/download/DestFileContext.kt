/*
 * Saves a download to a local path by writing into a temporary file beside it, then renaming that
 * file to a free name on commit. setFileName must run first, because it fixes destFilePath and
 * picks the temporary file that openStream writes to. commit then replaces destFilePath with the
 * name actually chosen, and scanMedia passes that name to the media scanner. discard instead
 * closes the stream and deletes the temporary file.
 */
package com.evsatro.cloudikephotos.core.download

import android.media.MediaScannerConnection
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

internal class DestFileContext(
    val destPath: String,
    override val isPassToScan: Boolean,
    override val isFamily: Boolean,
) : DownloadDestination() {

    private var tempFile: File? = null
    private var outputStream: FileOutputStream? = null

    /**
     * Set by setFileName and overwritten by commit; reading it before setFileName throws
     * UninitializedPropertyAccessException.
     */
    lateinit var destFilePath: String
        private set

    private val logTag = "PhDestFileCtx" + isFamily.toFlagSuffix()

    fun setFileName(fileName: String) {
        // Trailing separators are trimmed so exactly one joins the parts: "/sdcard/Pictures/" and
        // "a.jpg" give "/sdcard/Pictures/a.jpg".
        destFilePath = destPath.trimEnd(File.separatorChar) + File.separatorChar + fileName
        tempFile = File(destFilePath.uniqueTempPath())
    }

    private fun String.uniqueTempPath(): String {
        lateinit var tempPath: String
        // Appends .DNL and a counter starting at 0 until no file exists, e.g. a.jpg.DNL0, or
        // a.jpg.DNL1 if that is taken.
        for (i in 0..Int.MAX_VALUE) {
            tempPath = "$this.DNL$i"
            if (!File(tempPath).exists()) break
        }
        return tempPath
    }

    @Throws(FileNotFoundException::class)
    override fun openStream(): FileOutputStream {
        // The stream is opened once and reused until closeStream; opening it again creates a new
        // stream, which truncates the temporary file.
        if (outputStream == null) {
            Logger.getDefaultLogger().verbose(logTag, "Opening output stream for '${tempFile?.absolutePath}")
            outputStream = FileOutputStream(tempFile)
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
        // The final name is chosen only now, so a file that appeared at the target path during the
        // download is not overwritten.
        val file = File(destFilePath).uniqueTargetFile()
        destFilePath = file.absolutePath
        Logger.getDefaultLogger().verbose(
            logTag,
            "Renaming temporary file to unique original name: " +
                    "'${tempFile?.absolutePath}' -> '${file.absolutePath}'",
        )
        tempFile?.renameTo(file)
    }

    private fun File.uniqueTargetFile(): File {
        when {
            !exists() -> {
                return this
            }

            else -> {
                for (i in 1..Int.MAX_VALUE) {
                    // If a.jpg is taken, this tries "a (1).jpg", "a (2).jpg" and so on in the same
                    // folder.
                    val tempFile = File(parent, "$nameWithoutExtension ($i).$extension")
                    if (!tempFile.exists()) return tempFile
                }
                throw IllegalStateException("Can't create unique output file name for '$this'")
            }
        }
    }

    override fun discard(throwable: Throwable) {
        closeStream()
        tempFile?.let {
            Logger.getDefaultLogger().verbose(logTag, "Deleting temporary local file: ${it.absolutePath}")
            it.delete()
        } ?: Logger.getDefaultLogger().verbose(logTag, "Temp file not created, skipping deletion")
        tempFile = null
    }

    override fun scanMedia() {
        if (isPassToScan) {
            MediaScannerConnection.scanFile(
                PhotoManager.context,
                arrayOf(destFilePath),
                null,
                null)
        }
    }

    private companion object
}
