package com.evsatro.evsatro.ui.more

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The arguments of WebViewFragment (fragment_web_view): the page, whether the session token cookie
 * is set for it before loading, and the toolbar title.
 */
data class WebViewArgs(
    val url: String,
    val clearCacheOnLoad: Boolean,
    val title: String,
) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply {
        putString("url", url)
        putBoolean("clearCacheOnLoad", clearCacheOnLoad)
        putString("title", title)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = WebViewArgs(
            bundle.getString("url")!!,
            bundle.getBoolean("clearCacheOnLoad"),
            bundle.getString("title").orEmpty(),
        )
    }
}
