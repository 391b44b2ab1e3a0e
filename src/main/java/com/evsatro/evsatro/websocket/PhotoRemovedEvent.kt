package com.evsatro.evsatro.websocket

/**
 * An album message of the photos or family group: group is the message's group ("family" for
 * family albums), albumId its resource id. Base of the four album events.
 */
abstract class PhotoRemovedEvent(
    open val group: String,
    open val albumId: String,
) : WebSocketEvent()
