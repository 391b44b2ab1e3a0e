/*
 * Navigation root for the contacts screens, inflating fragment_contacts_root.
 */
package com.evsatro.evsatro.ui.contacts

import com.evsatro.evsatro.ui.BaseNavFragment
import com.vestel.cloud.R

class ContactsRootFragment : BaseNavFragment() {
    override val stubLayoutRes = R.layout.fragment_contacts_root
}
