/*
 * Sets the contract for where a download is written: checking space, opening and closing a stream,
 * committing, finishing and discarding on error. Since the class is sealed, every subclass sits in
 * this module and package.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import java.io.FileNotFoundException
import java.io.FileOutputStream

sealed class DownloadDestination {
    @Throws(NotEnoughSpaceException::class, FileNotFoundException::class)
    abstract fun checkFreeSpace(requiredBytes: Long)

    @Throws(FileNotFoundException::class)
    abstract fun openStream(): FileOutputStream

    abstract fun closeStream()

    abstract fun onError(throwable: Throwable)

    abstract fun commit()

    abstract fun onComplete()

    protected abstract val isPassToScan: Boolean
}
