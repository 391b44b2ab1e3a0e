/*
 * Declares a single-method contract for processing one upload item, plus the data class that
 * bundles the photo, attribute, upload and local-file entities passed to it.
 */
package com.evsatro.cloudikephotos.core.upload.uploader

import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity

interface UploadItemHandler {
    fun handleItem(item: UploaderItem)

    /**
     * All properties are var, so a handler can swap any entity on the same item instance.
     */
    data class UploaderItem(
        var photo: PhotoMasterEntity,
        var attr: PhotoAttrEntity,
        var upload: UploadEntity,
        var file: LocalFileEntity,
        var originalStatus: PhotoMasterEntity.UploadStatus
    )
}
