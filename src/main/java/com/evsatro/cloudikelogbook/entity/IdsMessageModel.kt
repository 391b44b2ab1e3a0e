/*
 * Realm record holding a message, an ids string and a last photo id for one event.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class IdsMessageModel : RealmObject() {
    companion object {}

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel
    lateinit var ids: String
    lateinit var message: String
    lateinit var lastPhotoId: String
}
