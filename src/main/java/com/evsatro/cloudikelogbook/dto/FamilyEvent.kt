/*
 * Event that refers to a single family by its id.
 */
package com.evsatro.cloudikelogbook.dto

class FamilyEvent(
        id: String,
        timestamp: Long,
        private val familyId: String
) : BaseEventDto(id, timestamp)
