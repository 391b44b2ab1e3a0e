/*
 * Shows the legal and terms page through the web view base class. The page is the first URL in a
 * string array resource, and the toolbar has a title and a back button that navigates up.
 */
package com.evsatro.evsatro.ui.more.about

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ui.BaseWebViewFragment
import com.vestel.cloud.R

class LegalFragment : BaseWebViewFragment() {

    override val navVisible: Boolean? = false

    /**
     * Lazy, so resources are read only on first use, when the fragment is attached; index 0 is
     * taken.
     */
    val url: String by lazy {
        resources.getStringArray(R.array.terms__legalAndTerms__items__urls)[0]
    }

    override fun readProgressDialog() = url

    override val toolbarLayoutRes = R.layout.toolbar_title_back

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
                getString(R.string.l_common_legalAndTermsTitle)

        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            findNavController().navigateUp()
        }
    }
}
