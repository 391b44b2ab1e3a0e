/*
 * Navigation host for the files section, supplying its root stub layout.
 */
package com.evsatro.evsatro.ui.files

import com.evsatro.evsatro.ui.BaseNavFragment
import com.vestel.cloud.R

open class FilesRootFragment : BaseNavFragment() {

    override val stubLayoutRes = R.layout.fragment_files_root
}
