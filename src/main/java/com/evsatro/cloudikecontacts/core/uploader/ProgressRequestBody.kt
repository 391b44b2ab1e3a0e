/*
 * Streams a file into an HTTP request body from a byte offset, so an upload can resume, and tells
 * a listener the size of each chunk sent. writeTo skips to the offset, then copies buffer-sized
 * chunks to the sink and flushes each one. The finished flag is set after a complete write, and it
 * keeps a repeated write from reporting progress a second time.
 */
package com.evsatro.cloudikecontacts.core.uploader

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

/**
 * A request body that streams a file starting at the given offset
 * and reports upload progress.
 */
internal class ProgressRequestBody(
    private val contentType: MediaType,
    private val file: File,
    private val offset: Long,
    private val progressObserver: ProgressListener
) : RequestBody() {

    private var finished = false

    private val buffer = ByteArray(500 * 1_024) // 500 KiB

    override fun contentType(): MediaType? {
        return contentType
    }

    override fun contentLength(): Long {
        // Only the bytes after the offset are sent, so a 1,200 KiB file at offset 200 KiB reports
        // 1,000 KiB.
        return file.length() - offset
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use {
            var skipped = 0L
            // skip may move fewer bytes than asked, so this loops until the whole offset has been
            // passed.
            while (skipped < offset) {
                val toSkip = offset - skipped
                try {
                    skipped += it.skip(toSkip)
                }
                catch (e: IOException) {
                    throw LoadFileException(e)
                }
            }
            var lengthRead: Int
            while (true) { // read till EOF
                try {
                    lengthRead = it.read(buffer)
                } catch (e: IOException) {
                    throw LoadFileException(e)
                }
                if (lengthRead < 0) { // EOF
                    break
                }

                sink.write(buffer, 0, lengthRead)
                sink.flush()

                // progress is reported only during the first write
                if (!finished) {
                    progressObserver.onProgress(lengthRead)
                }
            }
        }
        // This line is not reached if a write throws, so a retried write still reports progress.
        finished = true
    }

    interface ProgressListener {
        fun onProgress(progress: Int)
    }
}
