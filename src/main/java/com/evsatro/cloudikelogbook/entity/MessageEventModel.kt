/*
 * Realm record with a message and an extra string, linked to a CoreEventModel by event id.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class MessageEventModel : RealmObject() {
    companion object {}

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel
    lateinit var extra: String
    lateinit var message: String
}
