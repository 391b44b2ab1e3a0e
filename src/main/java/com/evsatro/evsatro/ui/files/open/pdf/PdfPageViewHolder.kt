/*
 * Shows one PDF page in a list row: binding records the page, shows a blank placeholder and asks
 * the engine to render; the result is shown and cached only if the row still holds that page.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.vestel.cloud.R

class PdfPageViewHolder(view: View, private val engine: PdfEngine) :
    RecyclerView.ViewHolder(view), PageRenderListener {

    private val imageView = itemView.findViewById<ImageView>(R.id.image)
    private var boundPage = RecyclerView.NO_POSITION

    private fun updateImageSize() {
        imageView.layoutParams.apply {
            width = engine.pageSize.width
            height = engine.pageSize.height
        }
    }

    override fun isCurrentPage(page: Int): Boolean {
        return boundPage == page

    }

    override fun onPageRendered(bitmap: Bitmap?, page: Int) {
        if (boundPage == page && bitmap != null) {
            engine.cachePage(page, bitmap)
            imageView.setImageBitmap(bitmap)
        }
    }

    fun bindPage(page: Int) {
        if (page == engine.getPageCount() - 1) itemView.setPadding(0, 0, 0, 0)

        // Set before the request, since the engine checks it after its short delay to decide
        // whether to render.
        boundPage = page
        imageView.setImageResource(R.drawable.pdf_blank_page)
        engine.requestPage(this, page)
        updateImageSize()
    }
}
