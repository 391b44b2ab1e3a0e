/*
 * Lets the user drag the layout's single child vertically. A fast enough fling slides the child
 * off-screen and reports a dismissal, while slower releases snap it back to where layout placed
 * it. Touch events are fed to a ViewDragHelper, whose callback reports progress through
 * flingChangeListener, and computeScroll runs the settle animation. onLayout records the resting
 * position that both progress and snapping depend on. needToInvokeDismissListener carries the
 * dismiss decision from settleView to the moment the helper goes idle.
 */
package com.evsatro.evsatro.ui.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import com.evsatro.evsatro.R.styleable as Styleables
import kotlin.math.abs
import kotlin.math.min

class FlingLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    private val dragHelper: ViewDragHelper
    /**
     * Recorded at every layout. These stay null until a layout with a child has run, and until
     * then progress reports and settling are skipped.
     */
    private var initialLeft: Int? = null
    private var initialTop: Int? = null

    /**
     * The fraction runs from 0 to 1 and measures vertical distance from rest against half of the
     * layout's height.
     */
    var flingChangeListener: ((top: Int, left: Int, fraction: Float) -> Unit)? = null
    var dismissListener: (() -> Unit)? = null
    var needToInvokeDismissListener = false

    var dragEnabled: Boolean = true
        set(flag) {
            field = flag
        }

    var dismissEnabled: Boolean = true
        set(flag) {
            field = flag
        }

    /**
     * In pixels per second. Vertical release speeds below this snap back.
     */
    private val minFlingVelocity = 3000

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        // Always consuming the event keeps the rest of the gesture coming to this layout.
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (childCount == 0) {
            return
        }

        // More than one child throws. Zero children leave the stored position unchanged.
        if (childCount > 1) {
            throw IllegalStateException("Child must be single: current child count = $childCount")
        }

        getChildAt(0)?.let {
            initialLeft = it.left
            initialTop = it.top
        }
    }

    init {
        if (attrs != null) {
            // Index 1 sets dragEnabled and index 0 sets dismissEnabled, both defaulting to true.
            // The array is recycled even if a read throws.
            val a = context.obtainStyledAttributes(attrs, Styleables.flingLayout, defStyle, 0)
            try {
                dragEnabled = a.getBoolean(1, true)
                dismissEnabled = a.getBoolean(0, true)
            } finally {
                a.recycle()
            }
        }

        dragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
            // A child is captured only while dragging is enabled and the child is visible.
            override fun tryCaptureView(child: View, pointerId: Int): Boolean = dragEnabled && child.isVisible

            override fun onViewDragStateChanged(state: Int) {
                if (state == ViewDragHelper.STATE_IDLE && needToInvokeDismissListener) {
                    needToInvokeDismissListener = false
                    dismissListener?.invoke()
                }
            }

            override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
                super.onViewPositionChanged(changedView, left, top, dx, dy)
                val snapTop = initialTop ?: return
                // Example: a layout height of 1000 gives a range of 500. A child 250 px from rest
                // reports 0.5, and one 600 px away is capped at 1.
                val range = measuredHeight / 2
                val sc = min(1f, abs(top - snapTop).toFloat() / range)
                flingChangeListener?.invoke(top, left, sc)
            }

            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                super.onViewReleased(releasedChild, xvel, yvel)
                settleView(releasedChild, yvel)
            }

            // Vertical movement is unclamped, so the child can leave the layout's bounds.
            // Horizontal clamping uses the default callback, which returns 0.
            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int = top

            // Any positive value lets the helper treat the child as vertically draggable when
            // deciding whether to intercept.
            override fun getViewVerticalDragRange(child: View): Int = 1
        })
    }

    override fun computeScroll() {
        super.computeScroll()
        // Advances the settle animation one frame and re-posts until it ends. The final idle state
        // then triggers the dismiss callback.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    private fun settleView(view: View, yvel: Float) {
        val snapLeft = initialLeft ?: return
        val snapTop = initialTop ?: return
        // Example: a release at 2500 px/s in either direction snaps back. At 3200 px/s downward
        // with dismiss enabled, the child slides to the bottom edge.
        if (abs(yvel) < minFlingVelocity) {
            dragHelper.settleCapturedViewAt(snapLeft, snapTop)
            invalidate()
            return
        }

        // A fast fling with dismiss off snaps back as well.
        if (!dismissEnabled) {
            dragHelper.settleCapturedViewAt(snapLeft, snapTop)
            invalidate()
            return
        }

        // A downward fling ends with the child's top at the layout's height. An upward fling ends
        // at minus the child's height, just above the top.
        val finalTop = if (yvel > 0) measuredHeight else -view.measuredHeight
        dragHelper.smoothSlideViewTo(view, snapLeft, finalTop)

        invalidate()
        // Set once the slide starts, so the listener fires a single time when dragging goes idle.
        needToInvokeDismissListener = true
    }
}
