/*
 * Shows one dot per inner page of a ViewPager2 whose first and last adapter items are treated as
 * wrap-around duplicates. Sizes, backgrounds and animators come from XML attributes, with resource
 * defaults filled in afterwards. Four animators are built once: select and deselect, each in a
 * normal and a zero-duration form. setViewPager registers a page callback and an adapter observer.
 * The callback moves the selected background and the animations from the old dot to the new one,
 * and the observer rebuilds the row when the item count changes.
 */
package com.evsatro.evsatro.ui.utils

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Interpolator
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.ViewIds
import com.vestel.cloud.R

class InfinitePageIndicator : LinearLayoutCompat {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private var viewPager: ViewPager2? = null
    private var observedAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Only full data-set change notifications reach this, because the range callbacks are not
     * overridden. A changed item count rebuilds every dot.
     */
    private val dataObserver: RecyclerView.AdapterDataObserver = (object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            val count = getAdapterCount()
            if (count != childCount) {
                // The old selection is recomputed from the pager's current item if it still fits
                // the new count. Otherwise it is set to -1, so the next page change deselects no
                // old dot.
                selectedPosition = if (selectedPosition < count) computePreviousPosition(getCurrentItem()) else -1
                rebuildIndicators()
            }
        }
    })
    private var indicatorMargin = -1
    private var indicatorWidth = -1
    private var indicatorHeight = -1
    private var animatorResId = R.anim.scale_with_alpha
    /**
     * 0 means there is no deselect animator resource, so createDeselectAnimator reverses the
     * select animator instead.
     */
    private var animatorReverseResId = 0
    private var indicatorBackgroundResId = R.drawable.page_indicator
    private var indicatorUnselectedBackgroundResId = R.drawable.page_indicator
    /**
     * The select and deselect animators are each shared by every dot and are retargeted before
     * each start. The immediate pair has zero duration and is used while rebuilding.
     */
    private var animator: Animator? = null
    private var immediateAnimator: Animator? = null
    private var animatorReverse: Animator? = null
    private var immediateAnimatorReverse: Animator? = null
    /**
     * Both helpers need setViewPager to have stored a pager that has an adapter. Otherwise the !!
     * operators throw.
     */
    private fun getCurrentItem(): Int {
        return viewPager!!.currentItem
    }

    private fun getAdapterCount(): Int {
        return viewPager!!.adapter!!.itemCount
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        readAttributes(context, attrs)
        initDefaults(context)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        attrs ?: return

        val typedArray =
            context.obtainStyledAttributes(attrs, ViewIds.Styleable.InfinitePageIndicator)

        // Attributes are read by index from the styleable array. The -1 defaults let initDefaults
        // tell sizes that were not set apart from real ones.
        indicatorWidth = typedArray.getDimensionPixelSize(6, -1)
        indicatorHeight = typedArray.getDimensionPixelSize(4, -1)
        indicatorMargin = typedArray.getDimensionPixelSize(5, -1)

        animatorResId =
            typedArray.getResourceId(0, R.anim.scale_with_alpha)
        animatorReverseResId = typedArray.getResourceId(1, 0)
        indicatorBackgroundResId =
            typedArray.getResourceId(2, R.drawable.page_indicator)
        // The unselected background falls back to the selected one, so both states look alike
        // unless this attribute is given.
        indicatorUnselectedBackgroundResId = typedArray.getResourceId(
            3,
            indicatorBackgroundResId
        )
        typedArray.recycle()
    }

    private fun initDefaults(context: Context) {
        if (indicatorWidth < 0) indicatorWidth = resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_size)
        if (indicatorHeight < 0) indicatorHeight = resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_size)
        if (indicatorMargin < 0) indicatorMargin = resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_margin)
        if (animatorResId == 0) animatorResId = R.anim.scale_with_alpha

        animator = createSelectAnimator(context)
        immediateAnimator = createSelectAnimator(context).apply { setDuration(0L) }
        animatorReverse = createDeselectAnimator(context)
        immediateAnimatorReverse = createDeselectAnimator(context).apply { setDuration(0L) }

        if (indicatorBackgroundResId == 0) indicatorBackgroundResId = R.drawable.page_indicator
        if (indicatorUnselectedBackgroundResId == 0) indicatorUnselectedBackgroundResId =
            indicatorBackgroundResId
    }

    private fun createSelectAnimator(context: Context): Animator {
        return AnimatorInflater.loadAnimator(context, animatorResId)
    }

    private fun createDeselectAnimator(context: Context): Animator {
        // Without a reverse resource, the select animation is loaded again and driven backward by
        // ReverseInterpolator.
        return if (animatorReverseResId == 0) {
            AnimatorInflater.loadAnimator(context, animatorResId).apply {
                interpolator = ReverseInterpolator()
            }
        } else {
            AnimatorInflater.loadAnimator(context, animatorReverseResId)
        }
    }

    fun setViewPager(viewPager: ViewPager2) {
        // The callback is removed from the previous pager before switching. Unregistering again on
        // the new pager keeps a repeated call from adding it twice.
        this.viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        this.viewPager = viewPager
        viewPager?.let {
            it.adapter?.let { adapter ->
                rebuildIndicators()
                it.unregisterOnPageChangeCallback(pageChangeListener)
                it.registerOnPageChangeCallback(pageChangeListener)
                observedAdapter?.unregisterAdapterDataObserver(dataObserver)
                adapter.registerAdapterDataObserver(dataObserver)
                observedAdapter = adapter
                // Marks the current page's dot through the same path that a swipe takes.
                pageChangeListener.onPageSelected(it.currentItem)
            }
        }
    }

    private fun rebuildIndicators() {
        // Indicators are not reused; the first and the last adapter items get no indicator.
        removeAllViews()
        val count = getAdapterCount()
        if (count <= 0) return

        val currentItem = getCurrentItem()
        // With 5 adapter items, items 1 to 3 get dots 0 to 2. A current item of 0 or 4 matches no
        // i, so every dot starts unselected.
        for (i in 1 until count - 1) {
            if (currentItem == i)
                addIndicator(indicatorBackgroundResId, immediateAnimator!!)
            else
                addIndicator(indicatorUnselectedBackgroundResId, immediateAnimatorReverse!!)
        }
    }

    private fun addIndicator(backgroundDrawableId: Int, animator: Animator) {
        // A running shared animator is ended, which jumps its current target to the final state,
        // before it is retargeted.
        if (animator.isRunning) {
            animator.end()
            animator.cancel()
        }

        val indicator = View(context)
        indicator.setBackgroundResource(backgroundDrawableId)
        // addView sets the width and height. The margins are then set on the resulting params and
        // assigned back so the layout picks them up.
        addView(indicator, indicatorWidth, indicatorHeight)
        val lp = indicator.layoutParams as LayoutParams
        lp.leftMargin = indicatorMargin
        lp.rightMargin = indicatorMargin
        indicator.layoutParams = lp

        animator.setTarget(indicator)
        animator.start()
    }

    private var selectedPosition = -1
    /**
     * Maps an adapter position to a dot index. With 5 items, position 0 maps to dot 2, position 4
     * maps to dot 0, and position 2 maps to dot 1.
     */
    private fun computePreviousPosition(pos: Int): Int {
        if (pos == 0)
            return getAdapterCount() - 3
        if (pos == getAdapterCount() - 1)
            return 0
        return pos.dec()
    }

    private val pageChangeListener = (object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            val pos = computePreviousPosition(position)
            if (selectedPosition == pos) return
            viewPager!!.takeIf { it.adapter != null && getAdapterCount() > 0 } ?: return

            // Both shared animators are finished before retargeting, so a fast swipe leaves the
            // earlier dots in their end state.
            animatorReverse!!.apply {
                if (isRunning) {
                    end()
                    cancel()
                }
            }
            animator!!.apply {
                if (isRunning) {
                    end()
                    cancel()
                }
            }

            if (selectedPosition >= 0) {
                val previous = getChildAt(selectedPosition)
                previous?.setBackgroundResource(indicatorUnselectedBackgroundResId)
                animatorReverse!!.setTarget(previous)
                animatorReverse!!.start()
            }
            val current = getChildAt(pos)
            current?.setBackgroundResource(indicatorBackgroundResId)
            animator!!.setTarget(current)
            animator!!.start()
            selectedPosition = pos
        }
    })

    private class ReverseInterpolator : Interpolator {
        override fun getInterpolation(value: Float): Float {
            // Mirrors the animation fraction, so 0.25 becomes 0.75 and the animation plays from
            // its end back to its start.
            return Math.abs(1.0f - value)
        }
    }
}
