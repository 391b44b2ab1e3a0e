/*
 * Groups a photo's master and attribute rows with an optional upload row. Upload is a var, so it
 * can be attached or cleared after creation.
 */
package com.evsatro.cloudikephotos.core.data.composite

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity

data class PhotoWithAttrAndUploadDto(
    val photo: PhotoMasterEntity,
    val attr: PhotoAttrEntity,
    var upload: UploadEntity?,
)
