/*
 * Event the dispatcher builds from a photos_album_operation_done message, holding its group and
 * album id.
 */
package com.evsatro.evsatro.websocket

data class AlbumOperationDone(
    override val group: String,
    override val albumId: String,
) : PhotoRemovedEvent(group, albumId)
