/*
 * Reuses all PhotosNavFragment behaviour and only swaps in the fragment_more_root stub layout.
 */
package com.evsatro.evsatro.ui.more

import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.vestel.cloud.R

class MoreRootFragment: PhotosNavFragment() {

    override val stubLayoutRes: Int = R.layout.fragment_more_root



}
