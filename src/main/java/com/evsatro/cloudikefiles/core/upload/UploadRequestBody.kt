/*
 * Sends a slice of a byte array as an OkHttp request body. It writes the slice in pieces of up to
 * 500 KiB, flushes after each piece, and reports start, per-piece progress, finish or error to a
 * listener.
 */
package com.evsatro.cloudikefiles.core.upload

import kotlin.math.min
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class UploadRequestBody(
    private val mediaType: MediaType?,
    private val content: ByteArray,
    private val offset: Int,
    private val byteCount: Int,
    private val progressObserver: UploadProgressListener,
) : RequestBody() {
    interface UploadProgressListener {
        fun onStart()
        fun onProgress(progress: Int)
        fun onFinish()
        fun onError()
    }

    /**
     * Set after the first complete write, so later writeTo calls, such as a retry, send the bytes
     * again without firing any callbacks.
     */
    private var done: Boolean = false

    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long = byteCount.toLong()

    override fun writeTo(sink: BufferedSink) {
        if (!done) progressObserver.onStart()
        try {
            var progress = 0
            while (progress < byteCount) {
                // For example, a byteCount of 1,200 KiB is written as 500, 500 and 200 KiB;
                // onProgress gets the size of each piece, not a running total.
                val toWrite = min(byteCount - progress, 500 * 1024)
                sink.write(content, offset + progress, toWrite)
                sink.flush()
                if (!done) progressObserver.onProgress(toWrite)
                progress += toWrite
            }
            if (!done) progressObserver.onFinish()
            done = true
        } catch (e: Exception) {
            if (!done) progressObserver.onError()
            throw e
        }
    }
}
