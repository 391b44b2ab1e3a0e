/*
 * Event carrying a message string that callers can read directly.
 */
package com.evsatro.cloudikelogbook.dto

class MessageEvent(id: String, timestamp: Long, val message: String) : BaseEventDto(id, timestamp)
