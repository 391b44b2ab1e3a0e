/*
 * Realm object that maps a path, unique as its primary key, to a directory, a cache location and a
 * size.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CacheEntry: RealmObject() {
    companion object

    @PrimaryKey
    lateinit var path: String
    lateinit var directory: String
    lateinit var cachePath: String
    var size: Long = 0
}
