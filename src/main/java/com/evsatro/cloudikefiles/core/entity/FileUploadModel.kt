/*
 * Realm object persisting one upload to destPath in destDirectory. It holds optional source and
 * temp paths, uploaded size, remote id, overwrite mode as text, timestamps and duration, cache and
 * cancel flags, progress and a text status.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject
import io.realm.annotations.Required

open class FileUploadModel : RealmObject() {
    companion object

    @Required
    lateinit var destPath: String
    @Required
    lateinit var destDirectory: String
    var size: Long = 0
    var sourcePath: String? = null
    var tempPath: String? = null
    var uploadedSize: Long = 0
    var remoteId: String? = null
    @Required
    lateinit var status: String
    @Required
    lateinit var overwriteMode: String
    var timestamp: Long = 0
    var endTime: Long = 0
    var duration: Long = 0
    var isCached: Boolean = false
    var isCancelled: Boolean = false
    var queuedAt: Long = 0
    var progress: Float = 0F
    var fileName: String? = null

    enum class Status {
        CACHING, PENDING, UPLOADING, CONFIRMING, DONE, FINALIZED, ERROR
    }
}
