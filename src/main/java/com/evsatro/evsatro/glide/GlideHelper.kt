package com.evsatro.evsatro.glide

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Request managers for cloud URLs, which GlideModuleWithHeaders loads with the session's headers.
 */
object GlideHelper {
    fun with(view: View): RequestManager = Glide.with(view)

    @JvmStatic
    fun getRequestManager(view: View): RequestManager = with(view)
}
