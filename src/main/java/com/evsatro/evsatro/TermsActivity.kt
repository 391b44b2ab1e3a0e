/*
 * Supplies BaseActivity with the terms title and the legal-and-privacy URL, both read from string
 * resources.
 */
package com.evsatro.evsatro

import com.vestel.cloud.R

class TermsActivity : BaseActivity() {

    override val titleRes = R.string.terms__termsAndPolicy__title
    override val legalUrl: String
        get() = getString(R.string.terms__legalAndPrivacy__url)
}
