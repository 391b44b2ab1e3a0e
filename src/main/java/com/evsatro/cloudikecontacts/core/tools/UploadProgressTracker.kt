package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.uploader.ProgressRequestBody
import com.evsatro.logging.Logger

/**
 * Counts the bytes sent of an update file, starting at offset, and logs the share sent.
 */
internal class UploadProgressTracker(offset: Long, private val total: Long, private val tag: String) :
    ProgressRequestBody.ProgressListener {
    private var sent = offset

    override fun onProgress(progress: Int) {
        sent += progress
        Logger.getDefaultLogger().verbose(tag, "Uploaded $sent of $total bytes")
    }
}
