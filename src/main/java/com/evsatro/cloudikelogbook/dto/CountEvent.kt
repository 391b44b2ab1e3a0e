/*
 * Event carrying an Int count and a separate Long total.
 */
package com.evsatro.cloudikelogbook.dto

class CountEvent(
        id: String,
        timestamp: Long,
        private val count: Int,
        private val total: Long
) : BaseEventDto(id, timestamp)
