/*
 * Gives the web view base activity a toolbar title and returns a configured string resource from
 * requestPinIfNeeded.
 */
package com.evsatro.evsatro.ui

import com.vestel.cloud.R

class TermsActivity : BaseWebViewActivity() {
    override val toolbarTitleRes = R.string.l_common_termsAndPolicyTitle

    override fun requestPinIfNeeded(): String {
        return getString(R.string.terms__legalAndPrivacy__url)
    }
}
