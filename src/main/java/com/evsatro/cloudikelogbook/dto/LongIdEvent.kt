/*
 * Event whose id is its own timestamp written as decimal text.
 */
package com.evsatro.cloudikelogbook.dto

class LongIdEvent(timestamp: Long) : BaseEventDto(timestamp.toString(), timestamp)
