/*
 * Lets the engine confirm a page is still wanted, then deliver it.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.graphics.Bitmap

interface PageRenderListener {

    fun isCurrentPage(page: Int): Boolean
    fun onPageRendered(bitmap: Bitmap?, page: Int)

}
