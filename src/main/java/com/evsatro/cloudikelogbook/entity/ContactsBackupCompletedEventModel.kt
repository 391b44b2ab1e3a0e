/*
 * Realm record for a completed contacts backup. It stores the schedule as a plain string, and
 * converting it back to the DTO enum takes two steps: first a Realm-side enum constant, then that
 * constant's parse.
 */
package com.evsatro.cloudikelogbook.entity

import com.evsatro.cloudikelogbook.dto.ContactsBackupCompletedEvent
import io.realm.RealmObject

open class ContactsBackupCompletedEventModel : RealmObject() {
    companion object {}

    /**
     * The constant names must match the strings stored in scheduleType. Because parse is abstract,
     * any new constant must also supply its own DTO mapping.
     */
    enum class ScheduleType {
        MANUAL {
            override fun parse() = ContactsBackupCompletedEvent.ScheduleType.MANUAL
        },
        DAILY {
            override fun parse() = ContactsBackupCompletedEvent.ScheduleType.DAILY
        },
        WEEKLY {
            override fun parse() = ContactsBackupCompletedEvent.ScheduleType.WEEKLY
        },
        MONTHLY {
            override fun parse() = ContactsBackupCompletedEvent.ScheduleType.MONTHLY
        };

        abstract fun parse(): ContactsBackupCompletedEvent.ScheduleType
    }

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel

    lateinit var scheduleType: String

    /**
     * valueOf is case-sensitive, so "DAILY" gives DAILY but "daily" throws
     * IllegalArgumentException. An unset scheduleType throws because it is lateinit.
     */
    fun parseScheduleType() = ScheduleType.valueOf(scheduleType)
}
