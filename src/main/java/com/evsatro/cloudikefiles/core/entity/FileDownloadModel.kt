/*
 * Realm object persisting one download, keyed uniquely by source path. It holds the remote
 * directory, the optional local destination, the total and downloaded sizes, start and queue
 * times, progress, done, scan and cancel flags, and a text status. The nested Status enum names
 * the states PENDING through ERROR.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class FileDownloadModel: RealmObject() {

    companion object

    @PrimaryKey
    @Required
    lateinit var sourcePath: String
    var localPath: String? = null
    var localDirectory: String? = null
    @Required
    lateinit var remoteDir: String
    /**
     * Stored as a plain String, so Realm does not check it against Status.
     */
    @Required
    lateinit var status: String
    var totalSize: Long = 0
    var downloadedSize: Long = 0
    var startTime: Long = 0
    var isDone: Boolean = false
    var isNeedScan: Boolean = false
    var progress: Float = 0F
    var fileName: String? = null
    var isCancelled: Boolean = false
    var queuedAt: Long = 0

    enum class Status {
        PENDING, DOWNLOADING, DONE, FINALIZED, ERROR
    }

}
