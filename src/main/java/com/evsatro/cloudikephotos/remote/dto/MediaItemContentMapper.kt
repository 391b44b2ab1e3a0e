package com.evsatro.cloudikephotos.remote.dto

import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent

/**
 * dataUrl gets only the data href, and is null if _links or data is missing.
 */
fun MediaItemContentDto.toPhotoItemContent(): PhotoItemContent {
    return PhotoItemContent(
        fileName = fileName,
        mimeType = mimeType,
        size = size,
        checkSum = checkSum,
        dataUrl = links?.data?.href,
    )
}
