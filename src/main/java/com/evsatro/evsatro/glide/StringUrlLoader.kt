/*
 * Turns a String model into a URL request by using the string itself as the URL and attaching the
 * shared httpHeaders to each request.
 */
package com.evsatro.evsatro.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import com.evsatro.evsatro.tool.httpHeaders
import java.io.InputStream

class StringUrlLoader internal constructor(modelLoader: ModelLoader<GlideUrl, InputStream>) :
    BaseGlideUrlLoader<String>(modelLoader) {

    override fun getUrl(model: String?, width: Int, height: Int, options: Options?): String? {
        return model
    }

    override fun getHeaders(model: String?, width: Int, height: Int, options: Options?): Headers {
        // httpHeaders must be set before the first image load, because the !! throws if it is
        // null.
        return httpHeaders!!
    }

    /**
     * Accepts every String, including strings that are not URLs.
     */
    override fun handles(model: String): Boolean {
        return true
    }
}
