/*
 * Shows a dot image for each DotViewState and plays a short scale pop when the dot moves into FULL
 * or ERROR. The state setter swaps the drawable first. It animates only on a real change to a
 * non-empty state, comparing against the backing field before overwriting it.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.appcompat.widget.AppCompatImageView
import com.vestel.cloud.R

class DotView constructor(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs, 0) {

    var state: DotViewState = DotViewState.EMPTY
        set(value) {
            when (value) {
                DotViewState.EMPTY -> setImageResource(R.drawable.ic_pin_dot_empty)
                DotViewState.FULL -> setImageResource(R.drawable.ic_pin_dot_full)
                DotViewState.ERROR -> setImageResource(R.drawable.ic_pin_dot_error)
            }
            // Must run before field is updated, while field still holds the old state; e.g. FULL
            // to FULL does not animate, but EMPTY to ERROR does.
            if (value != DotViewState.EMPTY && value != field) animateScale(1.25f, 1f)
            field = value
        }

    init {
        // Runs the setter so the empty image is drawn; value equals field here, so no animation
        // starts.
        state = DotViewState.EMPTY
    }

    fun animateScale(fromScale: Float, toScale: Float) {
        val animation = ScaleAnimation(
            fromScale,
            toScale,
            fromScale,
            toScale,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            // fillAfter keeps the end scale after the 150 ms run, and the scale pivots on the
            // view's centre (0.5 relative to self).
            fillAfter = true
            duration = 150
        }
        startAnimation(animation)
    }

}
