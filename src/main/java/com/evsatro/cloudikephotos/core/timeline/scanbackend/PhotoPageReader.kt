/*
 * Loads one page of remote photo items, from the trash or the main photo listing, and passes each
 * item's preview, middle and small image links through removeJwtParam before returning the page. A
 * non-null pageUrl is followed as-is and offset and filters are ignored; otherwise a first-page
 * request is built with a page size of 500. The call goes through withRetry, then mapRestErrors,
 * then awaitResult. The result is returned directly, so the caller waits for it.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.PhotoItemListDto
import com.evsatro.cloudikephotos.util.removeJwtParam

fun fetchPhotoPage(
    evsatroService: PhotosApi,
    inFamily: Boolean,
    fromTrash: Boolean,
    offset: Long?,
    filters: List<String>?,
    pageUrl: String?
): PhotoItemListDto {
    // URL preferred, if available
    val listCall = if (pageUrl == null) {
        if (fromTrash) {
            evsatroService.getTrashItems(
                PhotoManager.token, PhotoManager.getUserOrFamilyId(inFamily), 500, offset)
        } else {
            evsatroService.getPhotosFirst(
                PhotoManager.token, PhotoManager.getUserOrFamilyId(inFamily),
                500, offset, filters)
        }
    } else {
        if (fromTrash) {
            evsatroService.fetchItemsPageByUrl(PhotoManager.token, pageUrl)
        } else evsatroService.fetchPhotosByUrl(PhotoManager.token, pageUrl)
    }
        .withRetry()
    val response = listCall.mapRestErrors().awaitResult()
    // Only non-null hrefs are rewritten, and items without links are skipped; the response object
    // is changed in place and then returned.
    for (item in response.embedded.items) {
        if (item.links?.imagePreview?.href != null) {
            item.links?.imagePreview?.href = item.links?.imagePreview?.href!!.removeJwtParam()
        }
        if (item.links?.imageMiddle?.href != null) {
            item.links?.imageMiddle?.href = item.links?.imageMiddle?.href!!.removeJwtParam()
        }
        if (item.links?.imageSmall?.href != null) {
            item.links?.imageSmall?.href = item.links?.imageSmall?.href!!.removeJwtParam()
        }
    }

    return response
}
