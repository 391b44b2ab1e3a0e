/*
 * Records a completed contacts backup with its schedule type, one of four values.
 */
package com.evsatro.cloudikelogbook.dto

class ContactsBackupCompletedEvent(
        id: String,
        timestamp: Long,
        private val scheduleType: ScheduleType
) : BaseEventDto(id, timestamp) {

    enum class ScheduleType {
        MANUAL, DAILY, WEEKLY, MONTHLY
    }
}
