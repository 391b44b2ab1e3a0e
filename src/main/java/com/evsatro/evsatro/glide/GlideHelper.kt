package com.evsatro.evsatro.glide

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Glide for a view, with the app's module (GlideModuleWithHeaders) registered on first use, so
 * String URLs load with the session's headers.
 */
object GlideHelper {
    private var registered = false

    @JvmStatic
    fun with(view: View): RequestManager {
        val glide = Glide.get(view.context)
        synchronized(this) {
            if (!registered) {
                GlideModuleWithHeaders().registerComponents(view.context, glide, glide.registry)
                registered = true
            }
        }
        return Glide.with(view)
    }
}
