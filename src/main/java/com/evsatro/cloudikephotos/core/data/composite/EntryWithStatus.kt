package com.evsatro.cloudikephotos.core.data.composite

import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity

/** An upload queue entry with the upload status it had before it was taken for upload. */
data class EntryWithStatus(
    val entry: PhotoWithAttrAndUploadDto,
    val status: PhotoMasterEntity.UploadStatus,
)
