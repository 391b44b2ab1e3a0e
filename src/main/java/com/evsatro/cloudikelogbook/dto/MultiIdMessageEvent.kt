/*
 * Event carrying a message, an ids string and a last photo id.
 */
package com.evsatro.cloudikelogbook.dto

class MultiIdMessageEvent(id: String, timestamp: Long, private val message: String, private val ids: String, private val lastPhotoId: String) : BaseEventDto(id, timestamp)
