/*
 * A ScrollView that reports every intercept check to an optional callback before running its
 * normal interception logic.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ScrollViewIntercepted @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ScrollView(context, attrs, defStyle) {

    var onInterceptTouchEvent: ((ev: MotionEvent?) -> Unit)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // The callback only observes the event; it cannot change the returned decision.
        onInterceptTouchEvent?.invoke(ev)
        return super.onInterceptTouchEvent(ev)
    }
}
