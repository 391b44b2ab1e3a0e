/*
 * ViewPager whose only change is guarding touch interception with a catch-all.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.evsatro.logging.Logger

/**
 * ViewPager that logs and ignores exceptions thrown while intercepting touch events.
 */
class SafeViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        try {
            return super.onInterceptTouchEvent(event)
        } catch (e: Exception) {
            Logger.getDefaultLogger().error("FilesPreviewMedia", "viewpager error", e)
            // Returning false leaves the gesture with the children, so a failure does not take
            // touches away from the page content.
            return false
        }
    }
}
