/*
 * Registers the String loader with Glide, and prepend places it ahead of Glide's built-in String
 * loaders so that String models reach it first.
 */
package com.evsatro.evsatro.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import java.io.InputStream

@GlideModule
class GlideModuleWithHeaders : com.bumptech.glide.module.AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.prepend(String::class.java, InputStream::class.java, StringModelLoaderFactory())
    }
}
