package com.evsatro.evsatro.ui.view

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * The default item animator that calls onFinished once the running item animations have all
 * ended.
 */
class CallbackItemAnimator(private val onFinished: () -> Unit) : DefaultItemAnimator() {

    private var waiting = false

    override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
        if (waiting) return
        waiting = true
        isRunning {
            waiting = false
            onFinished()
        }
    }
}
