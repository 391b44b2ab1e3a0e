/*
 * Computes a checksum of a photo or video. The media id becomes a content URI, and the resolver's
 * stream is read in chunks through a MessageDigest. The digest comes back as URL-safe Base64 after
 * the caller's prefix. use closes the stream once hashing ends, and the loop yields before each
 * read so cancellation can stop a long file.
 */
package com.evsatro.cloudikecleaner.utils.checksum

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.evsatro.cloudikecleaner.core.data.types.MediaType
import com.evsatro.cloudikecleaner.utils.preferences.MediaUriProviderImpl
import kotlinx.coroutines.yield
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.inject.Inject
import kotlin.time.ExperimentalTime
import kotlin.time.TimedValue
import kotlin.time.measureTimedValue

@OptIn(ExperimentalTime::class)
internal class ChecksumCalculatorImpl @Inject constructor(
    private val context: Context,
    private val uriProvider: MediaUriProviderImpl,
) : ChecksumCalculator {

    override suspend fun calculate(
        id: Long,
        type: MediaType,
        algorithm: String,
        bufferSize: Int,
        prefix: String,
    ): String {
        val uri = when (type) {
            MediaType.PHOTO -> uriProvider.getImageUri(id)
            MediaType.VIDEO -> uriProvider.getVideoUri(id)
        }
        // Only the digest bytes are kept; the elapsed time and the byte count from calcDigest are
        // dropped.
        return encodeWithPrefix(readContent(uri, ::calcDigest, algorithm, bufferSize).value.first, prefix)
    }

    private suspend fun <T> readContent(
        uri: Uri,
        block: suspend (InputStream, String, Int) -> T,
        algorithm: String,
        bufferSize: Int,
    ): TimedValue<T> =
        context.contentResolver.openInputStream(uri)?.use {
            measureTimedValue { block(it, algorithm, bufferSize) }
        } ?: throw NullPointerException("Can’t open input stream")

    private suspend fun calcDigest(
        i: InputStream,
        algorithm: String,
        bufferSize: Int,
    ) = if (algorithm.isEmpty()) throw NoSuchAlgorithmException("Algorithm: '$algorithm'")
    else {
        val digest = MessageDigest.getInstance(algorithm)
        val buffer = ByteArray(bufferSize)
        var fullyRead = 0L
        while (true) {
            yield()
            val actuallyRead = i.read(buffer)
            if (actuallyRead < 0) break
            else {
                digest.update(buffer, 0, actuallyRead)
                fullyRead += actuallyRead
            }
        }
        digest.digest() to fullyRead
    }

    private fun encodeWithPrefix(digest: ByteArray, prefix: String): String {
        // URL_SAFE uses - and _ instead of + and /, and NO_WRAP keeps the result on one line. For
        // example, a 32-byte digest becomes 44 characters, padding included.
        return prefix + Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP)
    }

}
