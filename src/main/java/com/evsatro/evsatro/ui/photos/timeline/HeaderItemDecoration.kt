/*
 * Draws a sticky section header over the top of a RecyclerView. On each draw pass it takes the
 * adapter position of the topmost visible child and asks the listener which header governs that
 * position. It then inflates and binds a fresh header view, measures it against the parent and
 * paints it onto the canvas. When the row touching the header's bottom edge is itself a header
 * row, the drawn header is shifted up so the incoming section appears to push it off. The listener
 * supplies every position, layout and binding, and the decoration keeps only the last header
 * position and the last measured header height.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class HeaderItemDecoration(
    private val listener: StickyHeaderListener
) : RecyclerView.ItemDecoration() {
    /**
     * Callbacks that map adapter positions to section headers and build the header view that gets
     * drawn.
     */
    interface StickyHeaderListener {
        // get header first item position
        fun getHeaderPosition(itemPosition: Int): Int

        // return header layout res
        fun getHeaderLayoutRes(headerPosition: Int): Int

        // bind data in header view
        fun bindHeader(headerView: View?, headerPosition: Int)
        /**
         * Receives the header position recorded by the most recent draw pass; this class ignores
         * the returned value.
         */
        fun onHeaderClick(headerPosition: Int): Boolean

        // return is pos header view
        fun isHeaderPosition(position: Int): Boolean
    }

    /**
     * Updated on every draw pass that finds a valid top child, and stays 0 until the first one.
     */
    private var currentHeaderPosition = 0
    /**
     * Height of the header most recently measured; findHeaderView uses it to stretch header rows
     * that are shorter than the sticky header.
     */
    var headerHeight = 0
        private set

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        // An empty list has no top child, so nothing is drawn.
        val topChildPosition = parent.getChildAt(0) ?: return
        val position = parent.getChildAdapterPosition(topChildPosition)
        // A child that is being removed has no adapter position, so the pass is skipped.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        currentHeaderPosition = listener.getHeaderPosition(position)
        // A new view is inflated and bound on every draw pass; nothing is cached between frames.
        val currentHeader = createHeaderView(currentHeaderPosition, parent)
        // Must run before findHeaderView, which reads currentHeader.bottom and the headerHeight
        // set during measuring.
        measureAndLayout(parent, currentHeader)
        val childInContact = findHeaderView(parent, currentHeader.bottom, currentHeaderPosition)
        // Only another header row pushes the sticky header; ordinary rows simply slide under it.
        if (childInContact != null && listener.isHeaderPosition(parent.getChildAdapterPosition(childInContact))) {
            drawPushedHeader(c, currentHeader, childInContact)
        } else {
            drawHeader(c, currentHeader)
        }
    }

    private fun createHeaderView(position: Int, parent: RecyclerView): View {
        val headerView =
            LayoutInflater.from(parent.context).inflate(listener.getHeaderLayoutRes(position), parent, false)
        listener.bindHeader(headerView, position)
        return headerView
    }

    private fun drawHeader(c: Canvas, header: View) {
        c.save()
        c.translate(0f, 0f)
        header.draw(c)
        c.restore()
    }

    private fun drawPushedHeader(c: Canvas, header: View, childInContact: View) {
        c.save()
        // Example: with a 48 px header and the next header row's top at 30, the translation is
        // -18, so only the header's bottom 30 px stay visible.
        c.translate(0f, (childInContact.top - header.height).toFloat())
        header.draw(c)
        c.restore()
    }

    /**
     * Returns the first child whose span satisfies top <= contactPoint < effective bottom, or null
     * when no child reaches that point.
     */
    private fun findHeaderView(parent: RecyclerView, contactPoint: Int, headerPosition: Int): View? {
        val childCount = parent.childCount
        for (index in 0 until childCount) {
            val child = parent.getChildAt(index)
            val adapterPosition = parent.getChildAdapterPosition(child)
            // For header rows the bottom is extended by headerHeight - child.height. For example,
            // a 60 px sticky header over a 40 px header row adds 20. The check compares
            // headerPosition with the child index.
            val heightTolerance: Int = if (headerPosition != index && listener.isHeaderPosition(adapterPosition)) {
                headerHeight - child.height
            } else {
                0
            }
            // The extension applies only to children whose top lies below the parent's top edge.
            val ty = if (child.top > 0) child.bottom + heightTolerance else child.bottom
            if (ty > contactPoint && child.top <= contactPoint) {
                return child
            }
        }
        return null
    }

    /**
     * The width is the parent's width minus horizontal padding, as the layout params allow, and
     * the height is unconstrained so the header takes its natural height. A null headerView throws
     * at the !!.
     */
    private fun measureAndLayout(parent: ViewGroup, headerView: View?) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec,
            parent.paddingLeft + parent.paddingRight,
            headerView!!.layoutParams.width
        )
        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec,
            parent.paddingTop + parent.paddingBottom,
            headerView.layoutParams.height
        )
        headerView.measure(childWidthSpec, childHeightSpec)
        headerHeight = headerView.measuredHeight
        // Laid out at the origin, so drawHeader paints it flush with the top of the list.
        headerView.layout(0, 0, headerView.measuredWidth, headerHeight)
    }

    /**
     * RecyclerView does not send touch events to decorations, so the caller must detect taps on
     * the header area and then call this.
     */
    fun handleHeaderClick() {
        listener.onHeaderClick(currentHeaderPosition)
    }
}
