/*
 * Base class for the photos fragments, giving each instance its own fragment-scoped root view
 * model.
 */
package com.evsatro.evsatro.ui.photos

import androidx.fragment.app.viewModels
import com.evsatro.evsatro.ui.BaseNavFragment

abstract class PhotosNavFragment: BaseNavFragment() {
    val rootViewModel: PhotosRootVM by viewModels()
}
