/*
 * Creates StringUrlLoader objects for Glide. Each one wraps whichever GlideUrl-to-InputStream
 * loader Glide has registered, so the fetching itself is left to that delegate.
 */
package com.evsatro.evsatro.glide

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream

class StringModelLoaderFactory : ModelLoaderFactory<String, InputStream> {
    /**
     * Nothing is held, so there is nothing to release.
     */
    override fun teardown() {}
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<String, InputStream> {
        val concreteLoader: ModelLoader<GlideUrl, InputStream> = multiFactory.build(
            GlideUrl::class.java,
            InputStream::class.java
        )
        return StringUrlLoader(concreteLoader)
    }
}
