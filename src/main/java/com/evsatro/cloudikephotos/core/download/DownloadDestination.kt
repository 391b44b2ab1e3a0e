/*
 * Sealed base for the file and document download targets. Callers open and write the stream, close
 * it, then commit or discard, and finally request a media scan.
 */
package com.evsatro.cloudikephotos.core.download

import java.io.FileNotFoundException
import java.io.FileOutputStream

internal sealed class DownloadDestination {
    protected abstract val isPassToScan: Boolean
    protected abstract val isFamily: Boolean
    @Throws(FileNotFoundException::class)
    abstract fun openStream(): FileOutputStream
    abstract fun closeStream()
    abstract fun commit()
    abstract fun discard(throwable: Throwable)
    abstract fun scanMedia()
}
