/*
 * Checks whether a photo's backend id still leads to a media resource on the server. The first
 * call fetches the item link template from the photo info endpoint and caches it. Each call puts
 * the id into the template and requests that URL with the token. A 200 or 201 answer means the
 * photo is there. Errors that isFatalError accepts are logged and rethrown; any other error is
 * logged and gives false.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors

import com.evsatro.cloudikecleaner.core.api.PhotosApi
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import com.evsatro.cloudikecleaner.utils.isFatalError
import com.evsatro.cloudikecleaner.utils.mapError
import javax.inject.Inject

class BackendPhotoInspectorImpl @Inject constructor(
    private val token: String,
    private val userProfileId: String,
    private val service: PhotosApi,
    private val logger: Logger,
) : BackendPhotoInspector<String, Boolean> {
    /**
     * Set on the first validate call and reused by later calls on this instance.
     */
    private lateinit var cachedImgUrlTemplate: String

    override suspend fun validate(backendId: String): Boolean {
        logger.debug(
            tag = TAG,
            message = "Start of the validate process of a photo with backend id: $backendId !"
        )
        // oldTemplate only feeds the debug log, showing the placeholder text on the first call.
        // The template fetch sits outside the try below, so a getPhotoInfo failure leaves validate
        // uncaught, and the field stays uninitialized, so the next call fetches again.
        val oldTemplate = if (::cachedImgUrlTemplate.isInitialized) {
            cachedImgUrlTemplate
        } else {
            cachedImgUrlTemplate = getImageUriTemplate()
            "Not initialize!"
        }

        var checkMediaResource = false

        try {
            val res = service.requestByUrl(
                url = cachedImgUrlTemplate.replace("{item_id}", backendId),
                authToken = token
            )
            // For example, 200 or 201 gives true, while 204 or 404 gives false.
            checkMediaResource = res.code() in 200..201
        } catch (t: Throwable) {
            val error = t.mapError()
            if (error.isFatalError()) {
                logger.error(
                    tag = TAG,
                    message = "Critical exception!",
                    throwable = error,
                )
                throw error
            } else {
                logger.error(
                    tag = TAG,
                    message = "Error when check media resources!\n",
                    throwable = error,
                )
            }
        }

        logger.debug(
            tag = TAG,
            message = "The result of checking for $backendId backend id:\n" +
                    "   Old cached image uri template - $oldTemplate\n" +
                    "   New cached image uri template - $cachedImgUrlTemplate\n" +
                    "   Check media resource result - $checkMediaResource\n"
        )

        return checkMediaResource
    }

    private suspend fun getImageUriTemplate(): String {
        val info = service.getPhotoInfo(token, userProfileId)
        // The templated item link; a missing one throws NullPointerException.
        return info.links.item?.href ?: throw NullPointerException("Template uri is null")
    }

    companion object {
        private const val TAG = "BackendPhotoInsp"
    }
}
