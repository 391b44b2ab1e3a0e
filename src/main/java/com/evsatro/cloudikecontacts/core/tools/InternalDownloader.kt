package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.logging.Logger
import java.io.File

/**
 * Downloads the cards of a book from url into the file at path. Returns false when the server
 * answers with an error or the download is interrupted.
 */
class InternalDownloader(
    private val url: String,
    private val path: String,
    private val interruptedController: InterruptionController
) {
    fun download(): Boolean {
        val response = ContactManager.evsatroService.downloadByUrl(url).blockingGet()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            Logger.getDefaultLogger().error(TAG, "download> failed: ${response.code()}")
            return false
        }
        val buffer = ByteArray(64 * 1024)
        body.byteStream().use { input ->
            File(path).outputStream().use { output ->
                while (true) {
                    if (interruptedController.isInterrupted()) return false
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
        return true
    }

    companion object {
        private const val TAG = "CnDownloader"
    }
}
