/*
 * Holds one photo's master record, keyed by autoId and attrId, with server ids, timestamps,
 * preview URLs, backend and trash existence flags, and upload state.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class PhotoMasterEntity(
    var autoId: Long,
    var attrId: Long,
    val backendId: String? = null,
    val userId: Long? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val deletedAt: Long? = null,
    var createdOrigAt: Long = 0L,
    val description: String? = null,
    val previewUrl: String? = null,
    val thumbSmallUrl: String? = null,
    val thumbMiddleUrl: String? = null,
    val clientCreatedAt: Long? = null,
    val clientModifiedAt: Long? = null,
    var backendIsExist: Boolean = false,
    var backendTrashIsExist: Boolean = false,
    var uploadStatus: String = UploadStatus.PENDING.name,
    var isDeleted: Boolean = false,
) {
    enum class UploadStatus {
        PENDING,
        UPLOADING,
        INTERRUPTED,
        CONFIRMING,
        DONE,
        ERROR,
        PERMANENT_ERROR,
    }
}
