/*
 * Realm record that pairs an event id with its CoreEventModel.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class CoreEventLinkModel : RealmObject() {
    companion object {}

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel
}
