package com.evsatro.evsatro.websocket

/**
 * An album event from the web socket. group is the message's group ("photos" or "family"), which
 * PhotosHelper reads to pick the albums to reload.
 */
abstract class PhotoRemovedEvent(
    open val group: String,
    open val albumId: String,
) : WebSocketEvent()
