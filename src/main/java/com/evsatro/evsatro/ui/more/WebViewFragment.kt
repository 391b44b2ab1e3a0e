/*
 * Shows a web page in the shared base web view screen, configured entirely from WebViewArgs
 * navigation arguments: the url, whether to clear the cache on load, and the toolbar title. It
 * sets navVisible to false and wires the toolbar back button to pop the navigation stack.
 */
package com.evsatro.evsatro.ui.more

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.ui.BaseWebViewFragment
import com.vestel.cloud.R

class WebViewFragment : BaseWebViewFragment() {

    override val navVisible: Boolean = false
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    /**
     * Lazily read from the fragment arguments on first access, so it must not be touched before
     * arguments are set.
     */
    private val navArgs by navArgs<WebViewArgs>()
    override fun readProgressDialog(): String = navArgs.url
    override val clearCacheOnLoad: Boolean get() = navArgs.clearCacheOnLoad

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = navArgs.title
        toolbar.findViewById<View>(R.id.toolbar_back)
            ?.setOnClickListener {
                findNavController().navigateUp()
            }
    }
}
