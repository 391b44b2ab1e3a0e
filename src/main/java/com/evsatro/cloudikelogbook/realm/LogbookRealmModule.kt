/*
 * Declares the set of Realm entity classes that make up the logbook database; LogBook passes this
 * module to modules(), so its schema contains exactly these ten classes. library = true marks it
 * as a library module, so these classes stay separate from any default schema of the app that
 * includes it.
 */
package com.evsatro.cloudikelogbook.realm

import com.evsatro.cloudikelogbook.entity.AlbumEventModel
import com.evsatro.cloudikelogbook.entity.AlbumMessageModel
import com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel
import com.evsatro.cloudikelogbook.entity.CoreEventLinkModel
import com.evsatro.cloudikelogbook.entity.CoreEventModel
import com.evsatro.cloudikelogbook.entity.CountModel
import com.evsatro.cloudikelogbook.entity.FamilyModel
import com.evsatro.cloudikelogbook.entity.IdsMessageModel
import com.evsatro.cloudikelogbook.entity.MessageEventModel
import com.evsatro.cloudikelogbook.entity.PhotoItemModel
import io.realm.annotations.RealmModule

@RealmModule(
    classes = [
        CoreEventModel::class, PhotoItemModel::class, AlbumEventModel::class, FamilyModel::class, ContactsBackupCompletedEventModel::class, CountModel::class,
        AlbumMessageModel::class, MessageEventModel::class, IdsMessageModel::class, CoreEventLinkModel::class],
    library = true
)
class LogbookRealmModule
