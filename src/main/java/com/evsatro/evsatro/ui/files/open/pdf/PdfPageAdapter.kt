/*
 * Presents the engine's pages as list items: the item count comes from getPageCount, each holder
 * receives the same engine, and binding passes the holder only the page position.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vestel.cloud.R

class PdfPageAdapter(private val engine: PdfEngine) : RecyclerView.Adapter<PdfPageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfPageViewHolder {
        return PdfPageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.pdf_page, parent, false), engine)
    }

    override fun getItemCount(): Int = engine.getPageCount()

    override fun onBindViewHolder(holder: PdfPageViewHolder, position: Int) {
        holder.bindPage(position)
    }
}
