/*
 * Shared event base holding an id and timestamp; only the timestamp is readable.
 */
package com.evsatro.cloudikelogbook.dto

open class BaseEventDto(private val id: String, private val timestamp: Long) {
    fun getTimestamp(): Long {
        return timestamp
    }
}
