/*
 * Photos root fragment, which only supplies its layout resource to the nav-fragment base class.
 */
package com.evsatro.evsatro.ui.photos

import com.vestel.cloud.R

class PhotosRootFragment: PhotosNavFragment() {
    override val stubLayoutRes = R.layout.fragment_photos_root
}
