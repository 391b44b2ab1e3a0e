/*
 * Runnable, run once before drawing, that shows the free-space image only when the given view has
 * a nonzero height, and does nothing once the fragment view is gone.
 */
package com.evsatro.evsatro.ui.contacts

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.ui.utils.setVisible

class FreeSpaceVisibilityTask(
    private val view: View,
    private val fragment: ContactsHomeFragment,
) : Runnable {

    override fun run() {
        fragment.view?.findViewById<AppCompatImageView>(ViewIds.free_space_image)
            ?.setVisible(view.height > 0)
    }
}
