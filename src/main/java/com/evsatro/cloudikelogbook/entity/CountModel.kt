/*
 * Realm record that stores a count and its own timestamp, linked to a CoreEventModel.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class CountModel : RealmObject() {
    companion object {}

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel

    var count: Int = 0
    var timestamp: Long = 0
}
