/*
 * Sealed base for websocket events; FamilyEvent and all its cases derive from it.
 */
package com.evsatro.evsatro.websocket

sealed class WebSocketEvent
