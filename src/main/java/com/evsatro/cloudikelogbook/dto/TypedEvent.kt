/*
 * Event that exposes a public type string next to its id and timestamp.
 */
package com.evsatro.cloudikelogbook.dto

class TypedEvent(id: String, val type: String, timestamp: Long) : BaseEventDto(id, timestamp)
