/*
 * Realm object tracking one offline file, keyed uniquely by local path. It holds the remote path
 * and directory, size, modification time, version, queue time and a text status.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class FileOfflineModel: RealmObject() {

    companion object {}

    /**
     * Sync states run from AVAILABLE through inspection, upload, download, delete and conflict
     * handling to two error levels. The status field holds them only as text.
     */
    enum class Status {
        AVAILABLE, PENDING,
        INSPECTING, UPLOAD_REQUIRED, UPLOADING, DOWNLOAD_REQUIRED, DOWNLOADING, DELETE_REQUIRED, DELETING,
        CONFLICT_DETECTED, RESOLVING_CONFLICT, SYNC_ERROR, FATAL_SYNC_ERROR
    }

    @PrimaryKey
    @Required
    lateinit var localPath: String
    @Required
    lateinit var remotePath: String
    @Required
    lateinit var remoteDir: String
    var size: Long = 0
    var lastModified: Long = 0
    var version: Long = 0
    @Required
    lateinit var status: String
    var localDirectory: String? = null
    var queuedAt: Long = 0
}
