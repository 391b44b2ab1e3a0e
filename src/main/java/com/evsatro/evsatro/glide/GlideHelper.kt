package com.evsatro.evsatro.glide

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Glide requests bound to a view's lifecycle. String models are fetched through the loader that
 * GlideModuleWithHeaders registers.
 */
object GlideHelper {
    @JvmStatic
    fun getRequestManager(view: View): RequestManager = Glide.with(view)
}
