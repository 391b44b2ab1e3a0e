package com.evsatro.evsatro.websocket

/**
 * An album event from the websocket: the group it came in and the id of the album.
 */
abstract class PhotoRemovedEvent(open val group: String, open val albumId: String) : WebSocketEvent()
