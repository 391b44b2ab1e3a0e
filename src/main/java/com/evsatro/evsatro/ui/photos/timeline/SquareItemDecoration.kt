/*
 * Spaces square photo cells in a grid by setting margins on each cell's inner content view,
 * leaving the outRect offsets at zero.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.view.SquareFrameLayout

class SquareItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (view is SquareFrameLayout) {
            // spanIndex is the cell's column within its row; the cast requires the list to use a
            // GridLayoutManager.
            val position = (view.layoutParams as GridLayoutManager.LayoutParams).spanIndex
            val params = view.findViewById<FrameLayout>(ViewIds.Id.squareContent).layoutParams
                as FrameLayout.LayoutParams
            // With photoSpace 8, column 0 gets a left margin of 0 and other columns 8, while top
            // and bottom get 4 each, so neighbouring rows sit 8 apart.
            params.leftMargin = if (position == 0) 0 else PhotosHelper.photoSpace
            params.topMargin = PhotosHelper.photoSpace / 2
            params.bottomMargin = PhotosHelper.photoSpace / 2
            view.findViewById<FrameLayout>(ViewIds.Id.squareContent).layoutParams = params
        }
    }
}
