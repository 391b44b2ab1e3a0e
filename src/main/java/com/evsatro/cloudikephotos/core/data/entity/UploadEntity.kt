/*
 * Tracks one upload's ids, its retry state and its progress. Only autoId lacks a default, and only
 * progress is immutable.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class UploadEntity(
    var autoId: Long,
    var photoId: Long = 0,
    var operationId: String? = null,
    var proxyUploadId: String? = null,
    var isForced: Boolean = false,
    var retryCount: Int = 0,
    var nextRetryAt: Long = 0,
    val progress: Float = 0f,
)
