/*
 * Realm record for one logbook event: an id, a type key string, a timestamp and a read flag. The
 * other models point back to it through their coreEvent field.
 */
package com.evsatro.cloudikelogbook.entity

import io.realm.RealmObject

open class CoreEventModel : RealmObject() {
    companion object {}

    /**
     * The type field stores key, not the constant name, so queries must compare against key. For
     * example, SUBSCRIPTION_EXPIRING matches the stored string "subscription.expiring".
     */
    enum class Type(val key: String) {
        UNKNOWN("_unknown_"),
        LOCAL_PHOTO_UPLOADED_PERSONAL("localMedia.uploaded.photo.personal"),
        LOCAL_PHOTO_UPLOADED_FAMILY("localMedia.uploaded.photo.family"),
        LOCAL_VIDEO_UPLOADED_PERSONAL("localMedia.uploaded.video.personal"),
        LOCAL_VIDEO_UPLOADED_FAMILY("localMedia.uploaded.video.family"),
        LOCAL_ALBUM_CREATED("localAlbum.created"),
        LOCAL_FAMILY_CREATED("localFamily.created"),
        CONTACTS_BACKUP_COMPLETED("contactsBackup.completed"),
        LOCAL_STORAGE_CLEANED("storage.cleaned"),
        STORAGE_SPACE_LOW("storageSpace.low"),
        SUBSCRIPTION_EXPIRING("subscription.expiring"),
        FAMILY_ALBUM_DELETED("familyAlbum.deleted"),
        FAMILY_MEMBER_LEFT("localFamily.membersleft"),
        FAMILY_MEMBER_JOINED("localFamily.membersjoined"),
        FAMILY_PHOTOS_UPLOADED("family.photos"),
        ENABLE_AUTOUPLOAD("enable_backupphotos"),
        ENABLE_CONTACTS("enable_backupcontacts"),
    }

    lateinit var id: String
    /**
     * Holds one Type key; the empty default matches no Type key until a value is assigned.
     */
    var type: String = ""
    var timestamp: Long = 0L

    var isRead: Boolean = false
}
