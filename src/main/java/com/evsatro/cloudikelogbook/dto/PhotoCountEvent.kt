/*
 * Event carrying a photo count, a total count, the last photo id and an albums instance UUID.
 */
package com.evsatro.cloudikelogbook.dto

class PhotoCountEvent(
        id: String,
        timestamp: Long,
        private val count: Int,
        private val totalCount: Int,
        private val lastPhotoId: String,
        private val albumsInstanceUuid: String
) : BaseEventDto(id, timestamp)
