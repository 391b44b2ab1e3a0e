/*
 * Holds one backend photo record whose URL may be null and can be reassigned; the private key
 * still counts in equals and hashCode.
 */
package com.evsatro.cloudikecleaner.core.data.dto

data class BackendPhotoDto(
    private val primaryKey: Long,
    val backendId: String,
    var backendUrl: String?,
)
