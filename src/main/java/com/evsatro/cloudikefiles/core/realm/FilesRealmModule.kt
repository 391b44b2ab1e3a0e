/*
 * Declares a Realm library module that bundles the five file entity classes, so a Realm
 * configuration can name this module to get exactly their schema.
 */
package com.evsatro.cloudikefiles.core.realm

import com.evsatro.cloudikefiles.core.entity.CacheEntry
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import io.realm.annotations.RealmModule

@RealmModule(
    classes = [
        FileEntity::class,
        FileUploadModel::class,
        FileDownloadModel::class,
        FileOfflineModel::class,
        CacheEntry::class
    ],
    library = true
)
class FilesRealmModule
