/*
 * Copies the content behind a document URI into a new file in the app cache directory and returns
 * that file. The file is named by the current time in milliseconds, and both streams are closed by
 * use blocks.
 */
package com.evsatro.evsatro.ui.files.utils

import android.net.Uri
import com.evsatro.evsatro.tool.appContext
import java.io.File

object DocumentCopier {
    fun copyToCache(documentUri: Uri): File {
        val inputStream = appContext.contentResolver?.openInputStream(documentUri)
        inputStream.use { input ->
            val tempFile = File(appContext.cacheDir, "${System.currentTimeMillis()}")
            tempFile.outputStream().use { fileOut ->
                input!!.copyTo(fileOut, 4096)
                fileOut.flush()
            }
            return tempFile
        }
    }
}
