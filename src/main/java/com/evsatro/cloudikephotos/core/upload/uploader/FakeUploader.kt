/*
 * Implements UploadItemHandler, but handleItem only rebuilds the prefix string from the uploader
 * id and the wrapper's forceFull flag. For example, id 3 with forceFull set gives
 * "PhUploadFake-3F-", and 3 without it gives "PhUploadFake-3-". The HTTP client and the PhotosApi
 * service are lazy, so each is built on first access from PhotoManager's builders.
 */
package com.evsatro.cloudikephotos.core.upload.uploader

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.media.PhotosApi
import okhttp3.OkHttpClient
import java.util.Random

class FakeUploader(
    private val uploaderId: Int,
    private val uploaderWrapper: PhotoUploadWorker
) : UploadItemHandler {
    
    /**
     * Null until the first handleItem call, then overwritten on every call.
     */
    private var prefix: String? = null
    private val httpClientWithoutLogger: OkHttpClient by lazy {
        PhotoManager.createHttpClientBuilder().build()
    }
    /**
     * Uses the client above, so the first access to this service also builds that client.
     */
    private val evsatroService: PhotosApi by lazy {
        PhotoManager.createRetrofitBuilder()
            .client(httpClientWithoutLogger)
            .build()
            .create(PhotosApi::class.java)
    }
    
    private val random = Random()

    override fun handleItem(item: UploadItemHandler.UploaderItem) {
        prefix = "PhUploadFake-$uploaderId${if (uploaderWrapper.forceFull) "F" else ""}-"
    }
}
