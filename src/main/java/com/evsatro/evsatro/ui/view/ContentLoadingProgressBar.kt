/*
 * A progress bar that appears only after a delay and hides at once. show posts a runnable that
 * makes the bar visible after the delay, which defaults to 500 ms. The showPending flag blocks a
 * second post while one is waiting. hide, attach and detach all cancel the pending post, so
 * calling show and then hide within the delay never shows the bar.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class ContentLoadingProgressBar constructor(
    context: Context, attrs: AttributeSet?
) : ProgressBar(
    context, attrs, 0
) {

    private var showPending = false
    private val delayedShow = Runnable {
        showPending = false
        visibility = VISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cancelPendingShow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelPendingShow()
    }

    private fun cancelPendingShow() {
        removeCallbacks(delayedShow)
        showPending = false
    }

    @Synchronized
    fun hide() {
        cancelPendingShow()
        visibility = GONE
    }

    @Synchronized
    fun show(delay: Long = DELAY) {
        // Skips the call when the bar is already visible or a show is queued, so repeated calls do
        // not restart the timer.
        if (visibility != VISIBLE && !showPending) {
            postDelayed(delayedShow, delay)
            showPending = true
        }
    }

}

private const val DELAY = 500L
