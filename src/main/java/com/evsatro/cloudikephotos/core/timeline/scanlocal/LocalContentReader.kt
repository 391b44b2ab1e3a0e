/*
 * Computes a SHA-1 checksum and EXIF latitude/longitude for each scan item whose file content
 * changed, in parallel, and writes them back onto the items. readItemFiles runs readItemFile per
 * item in coroutines, and readItemFile opens the item's media Uri twice through openAndRead, once
 * for calcDigest and once for readLatLng. Disposal of outerDisposable and thread interruptions end
 * the batch as cancellation, while other per-item failures are logged and kept in that item's
 * result.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.NullStreamException
import com.evsatro.cloudikephotos.util.CryptoUtil
import com.evsatro.cloudikephotos.util.withOriginalMediaUri
import com.evsatro.logging.Logger
import io.reactivex.disposables.Disposable
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.TimedValue
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTime::class)
class LocalContentReader(
        context: Context,
        private val outerDisposable: Disposable) {
    private companion object {
        private const val TAG = "PhLocalReader"
        private const val READ_BUF_SIZE = 32 * 1024
    }

    private val contentResolver: ContentResolver = context.contentResolver

    /**
     * Blocks the caller until every item is handled and returns the items in input order, since
     * awaitAll keeps the order of its deferreds; unmodified items pass through with a
     * zero-duration result and no file access.
     */
    fun readItemFiles(
        localFileItems: List<LocalScanItem>,
        mediaTypeContainer: LocalMediaTypeContainer
    ): List<LocalScanItem> {
        return runBlocking(SupervisorJob()) {
            Logger.getDefaultLogger().verbose(TAG, "Reading file content for photos: ${localFileItems.size}")
            val startTime = System.currentTimeMillis()
            val contentReadResults = localFileItems.map {
                async(Dispatchers.Default) {
                    if (it.isFileContentModified) {
                        try {
                            readItemFile(it, mediaTypeContainer)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: InterruptedException) {
                            throw CancellationException(e.toString())
                        } catch (e: InterruptedIOException) {
                            throw CancellationException(e.toString())
                        } catch (e: Exception) {
                            Logger.getDefaultLogger().error(
                                TAG,
                                "Exception caught during digest calculation. Continuing...",
                                e
                            )
                            // Any other failure leaves the item without a new checksum or location
                            // and records the error, so one unreadable file does not stop the
                            // others.
                            ItemFileReadResult.create(it, e)
                        }
                    } else {
                        ItemFileReadResult.create(it)
                    }
                }
            }.awaitAll()
            val result = ArrayList<LocalScanItem>(contentReadResults.size)
            var contentReadTotal = 0L
            var contentReadTime = 0L
            var processedCount = 0
            contentReadResults.forEach { res ->
                result.add(res.updatedItem)
                // Only items actually read are counted, because create gives size 0 and zero
                // durations. Example: files of 1000 and 2000 bytes, each with 5 ms digest and 3 ms
                // EXIF, give size 3000, count 2 and thread time 16 ms.
                if (res.fileSize > 0 && res.checksumCalcDuration != Duration.ZERO) {
                    contentReadTotal += res.fileSize
                    processedCount++
                    contentReadTime += res.checksumCalcDuration.inWholeMilliseconds +
                            res.exifReadDuration.inWholeMilliseconds
                }
            }
            // Wall-clock time for the batch; it can be less than the summed thread time because
            // items run concurrently.
            val time = System.currentTimeMillis() - startTime
            Logger.getDefaultLogger().verbose(TAG, "Total files read: $processedCount; " +
                        "total time: $time; total size: $contentReadTotal; " +
                        "sum thread time $contentReadTime; " +
                        "on thread ${Thread.currentThread().name}")
            result
        }
    }

    private fun readItemFile(
            item: LocalScanItem,
            container: LocalMediaTypeContainer): ItemFileReadResult {
        val originalUri = ContentUris.withAppendedId(container.contentUri, item.localId)
            .withOriginalMediaUri(PhotoManager.context)

        // The stream is opened twice because the digest pass reads it to the end, which leaves
        // nothing for the EXIF parser.
        val checksumTimed = openAndRead(originalUri) { stream -> stream.calcDigest() }
        val checksum = CryptoUtil.formatSha1(checksumTimed.value.first)
        Logger.getDefaultLogger().verbose(TAG, "Checksum calculated. Uri: '$originalUri'; " +
                    "path: '${item.path}'; time: ${checksumTimed.duration.inWholeMilliseconds}; " +
                    "size: ${checksumTimed.value.second}; checksum: '$checksum'; " +
                    "on thread ${Thread.currentThread().name}")
        val latLongTimed = openAndRead(originalUri) { stream -> stream.readLatLng() }
        val latLng = latLongTimed.value
        latLng?.let {
            Logger.getDefaultLogger().verbose(TAG, "LatLong retrieved. Uri: '$originalUri'; " +
                        "path: '${item.path}'; " +
                        "Latitude: ${it[0]} Longitude: ${it[1]}")
        } ?: run {
            Logger.getDefaultLogger().verbose(TAG, "LatLong failed to retrieve. Uri: '$originalUri'; " +
                        "path: '${item.path}'")
        }
        // The item is changed in place; when no location is found, its existing latitude and
        // longitude stay as they were.
        item.checksum = checksum
        latLng?.let {
            item.latitude = it[0]
            item.longitude = it[1]
        }
        return ItemFileReadResult(item, checksumTimed.duration, latLongTimed.duration, checksumTimed.value.second, null)
    }

    private fun <T> openAndRead(originalUri: Uri, block: (InputStream) -> T): TimedValue<T> {
        // A null stream from the resolver becomes NullStreamException; otherwise the stream is
        // closed after the block, and the timing covers only the block, not opening the Uri.
        with(contentResolver.openInputStream(originalUri)) {
            return this?.use {
                measureTimedValue { block(it) }
            } ?: throw NullStreamException()
        }
    }

    private fun InputStream.calcDigest(): Pair<ByteArray, Long> {
        val digest = CryptoUtil.getDigest("SHA1")
        val b = ByteArray(READ_BUF_SIZE)
        var totalRead = 0L
        // Disposal is checked before each 32 KiB chunk, and the resulting CancellationException is
        // rethrown by readItemFiles. Example: a 70000-byte file may read 32768, 32768, 4464, then
        // -1, returning a total of 70000.
        while (!outerDisposable.isDisposed) {
            with(read(b)) {
                if (this < 0) {
                    return Pair(digest.digest(), totalRead)
                }
                digest.update(b, 0, this)
                totalRead += this
            }
        }
        throw CancellationException("Cancelled checksum calculation")
    }

    private fun InputStream.readLatLng(): DoubleArray? {
        val exif = ExifInterface(this)
        // ExifInterface gives latitude at index 0 and longitude at index 1, or null when the file
        // has no GPS data.
        return exif.latLong
    }
}
