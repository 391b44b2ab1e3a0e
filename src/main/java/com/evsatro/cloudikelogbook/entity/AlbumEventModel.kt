/*
 * Realm record storing album event details, keyed by an event id string and linked to a
 * CoreEventModel.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class AlbumEventModel : RealmObject() {
    companion object {}

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel

    lateinit var albumId: String
    lateinit var albumsInstanceUuid: String
    var coverId: String? = null

}
