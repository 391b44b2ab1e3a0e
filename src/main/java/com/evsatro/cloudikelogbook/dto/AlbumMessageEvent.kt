/*
 * Carries a message tied to an album and its albums instance UUID.
 */
package com.evsatro.cloudikelogbook.dto

class AlbumMessageEvent(
        id: String,
        timestamp: Long,
        private val albumId: String,
        private val albumsInstanceUuid: String,
        private val message: String
) : BaseEventDto(id, timestamp)
