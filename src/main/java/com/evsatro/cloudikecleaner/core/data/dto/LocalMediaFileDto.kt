/*
 * Describes one local media file by ID, name, size and media type; its path may be null, and its
 * private fields still take part in equality.
 */
package com.evsatro.cloudikecleaner.core.data.dto

import com.evsatro.cloudikecleaner.core.data.types.MediaType

data class LocalMediaFileDto(
    private val primaryKey: Long,
    val localId: Long,
    private val path: String?,
    val name: String,
    val size: Long,
    val mediaType: MediaType,
)
