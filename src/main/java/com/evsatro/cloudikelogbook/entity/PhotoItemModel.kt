/*
 * Realm record for one photo item: item id, item data, albums instance UUID and an extra string,
 * tied to an event.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class PhotoItemModel : RealmObject() {
    companion object {}

    lateinit var eventId: String
    lateinit var coreEvent: CoreEventModel
    lateinit var itemId: String
    lateinit var itemData: String
    lateinit var albumsInstanceUuid: String
    lateinit var extra: String
}
