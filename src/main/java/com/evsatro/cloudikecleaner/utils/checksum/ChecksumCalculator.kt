/*
 * Contract for hashing a photo or video by id and returning the digest as prefixed text.
 */
package com.evsatro.cloudikecleaner.utils.checksum

import com.evsatro.cloudikecleaner.core.data.types.MediaType

interface ChecksumCalculator {
    suspend fun calculate(
        id: Long,
        type: MediaType,
        algorithm: String,
        bufferSize: Int,
        prefix: String,
    ): String
}
