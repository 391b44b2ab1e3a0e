/*
 * Carries an album event's album id, albums instance UUID and optional cover id.
 */
package com.evsatro.cloudikelogbook.dto

class AlbumEvent(
        id: String,
        timestamp: Long,
        private val albumId: String,
        private val albumsInstanceUuid: String,
        private val coverId: String?
) : BaseEventDto(id, timestamp)
