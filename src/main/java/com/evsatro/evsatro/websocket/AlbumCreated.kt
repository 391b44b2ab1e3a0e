/*
 * Event the dispatcher builds from a photos_album_created message, holding its group and album id.
 */
package com.evsatro.evsatro.websocket

data class AlbumCreated (
        override val group: String,
        override val albumId: String,
) : PhotoRemovedEvent(group, albumId)
