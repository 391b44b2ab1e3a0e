/*
 * Realm record holding an album message with its album ids, keyed by event id and linked to a
 * CoreEventModel.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class AlbumMessageModel : RealmObject() {
    companion object {}

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel

    lateinit var albumsInstanceUuid: String
    lateinit var albumId: String
    lateinit var message: String
}
