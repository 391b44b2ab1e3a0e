/*
 * Realm record that links a family id to an event and its CoreEventModel.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class FamilyModel : RealmObject() {
    companion object {}

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel
    lateinit var familyId: String
}
