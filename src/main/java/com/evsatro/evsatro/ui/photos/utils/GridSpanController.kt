/*
 * Turns a two-finger pinch on a view into changes of the grid's column count, keeping separate
 * counts for portrait and landscape. The touch listener passes only two-pointer events to a
 * ScaleGestureDetector. Its listener raises or lowers the count for the current orientation by one
 * and reports the new value through onSpanChanged. Two flags, shared by the listener and the touch
 * handler, stop a gesture from stepping twice in the same direction until it steps the other way,
 * and both are cleared when the gesture ends. setEnabled loads saved counts, and setShouldPersist
 * decides whether later changes are written back to PreferencesStore.
 */
package com.evsatro.evsatro.ui.photos.utils

import android.content.Context
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.evsatro.evsatro.work.PreferencesStore

class GridSpanController(
    private val context: Context?,
    touchView: View,
    private val onSpanChanged: (Int) -> Unit
) {
    private val scaleDetector: ScaleGestureDetector
    /**
     * True while a pinch is in progress, so the listener keeps consuming the leftover one-finger
     * events until ACTION_UP.
     */
    private var isTwoFingerTouch = false
    private var isEnabled = false
    private var shouldPersist = false
    /**
     * Set after a step that lowers the count, and blocks another lowering in the same gesture
     * until a raise happens or the gesture ends.
     */
    private var isScaling = false
    /**
     * Set after a step that raises the count, and blocks another raise in the same gesture until a
     * lowering happens or the gesture ends.
     */
    private var isSpanPending = false
    private var portraitSpanCount = DEFAULT_SPAN_COUNT_PORT
    private var landscapeSpanCount = DEFAULT_SPAN_COUNT_LAND

    init {
        scaleDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.OnScaleGestureListener {
                private var previousSpan = 0f
                private var spanDelta = 0f
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    return true
                }

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Before any step in a gesture, the baseline comes from the detector. Because
                    // onScale returns false until a step happens, the detector keeps that baseline
                    // where the pinch began, so the movement adds up. After a step, the baseline
                    // stays at the span where that step happened.
                    if (!isScaling && !isSpanPending) previousSpan = detector.previousSpan
                    spanDelta = detector.currentSpan - previousSpan
                    // Fingers moving more than one pixel closer add a column. For example, with a
                    // portrait count of 3 and a span that falls from 400 to 390, delta is -10, so
                    // the count becomes 4 and onSpanChanged(4) is called. Pinching further in does
                    // nothing until the fingers spread again.
                    if (!isSpanPending && spanDelta < -1f) {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            val newSpanCount = landscapeSpanCount + 1
                            // A step that would leave the allowed range (3 to 8 in landscape, 2 to
                            // 5 in portrait) is dropped, and the method falls through to return
                            // false.
                            if (newSpanCount in LAND_MIN_COUNT..LAND_MAX_COUNT) {
                                setLandscapeSpanCount(newSpanCount)
                                isSpanPending = true
                                isScaling = false
                                previousSpan = detector.currentSpan
                                onSpanChanged(newSpanCount)
                                return true
                            }
                        } else {
                            val newSpanCount = portraitSpanCount + 1
                            if (newSpanCount in PORT_MIN_COUNT..PORT_MAX_COUNT) {
                                setPortraitSpanCount(newSpanCount)
                                isSpanPending = true
                                isScaling = false
                                previousSpan = detector.currentSpan
                                onSpanChanged(newSpanCount)
                                return true
                            }
                        }
                    } else if (!isScaling && spanDelta > 1f) {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            val newSpanCount = landscapeSpanCount - 1
                            if (newSpanCount in LAND_MIN_COUNT..LAND_MAX_COUNT) {
                                setLandscapeSpanCount(newSpanCount)
                                isScaling = true
                                isSpanPending = false
                                previousSpan = detector.currentSpan
                                onSpanChanged(newSpanCount)
                                return true
                            }
                        } else {
                            val newSpanCount = portraitSpanCount - 1
                            if (newSpanCount in PORT_MIN_COUNT..PORT_MAX_COUNT) {
                                setPortraitSpanCount(newSpanCount)
                                isScaling = true
                                isSpanPending = false
                                previousSpan = detector.currentSpan
                                onSpanChanged(newSpanCount)
                                return true
                            }
                        }
                    }
                    // Returning false tells the detector the event was not handled, so it does not
                    // move its previous span forward.
                    return false
                }

                // Clears both flags so the next pinch starts fresh.
                override fun onScaleEnd(detector: ScaleGestureDetector) {
                    isScaling = false
                    isSpanPending = false
                }
            }
        )
        touchView.setOnTouchListener { _: View?, event: MotionEvent ->
            if (event.pointerCount == 2) {
                isTwoFingerTouch = true
                scaleDetector.onTouchEvent(event)
                return@setOnTouchListener true
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP || event.action == MotionEvent.ACTION_MOVE) {
                // Both flags are also cleared on the final ACTION_UP after a pinch, so no state
                // carries into the next gesture whether or not onScaleEnd ran.
                if (event.action == MotionEvent.ACTION_UP && isTwoFingerTouch) {
                    isTwoFingerTouch = false
                    isScaling = false
                    isSpanPending = false
                }
                // Move and up events after a pinch stay consumed while isTwoFingerTouch is true.
                // After the reset above, this returns false.
                return@setOnTouchListener isTwoFingerTouch
            } else {
                // Any other action, such as a new single-finger down, ends the two-finger state
                // and leaves the event to the view.
                isTwoFingerTouch = false
            }
            false
        }
    }

    private val orientation: Int
        get() {
            // Falls back to portrait when the context or its configuration is null.
            return context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
        }

    /**
     * Passing true reloads both counts from PreferencesStore, replacing the defaults or any value
     * held in memory. Passing false only records the flag.
     */
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        if (enabled) {
            setPortraitSpanCount(PreferencesStore.timelinePortSpan)
            setLandscapeSpanCount(PreferencesStore.timelineLandSpan)
        }
    }

    /**
     * Only span changes made after this is set to true are written to PreferencesStore.
     */
    fun setShouldPersist(persist: Boolean) {
        shouldPersist = persist
    }

    private fun setPortraitSpanCount(count: Int) {
        portraitSpanCount = count
        if (shouldPersist) PreferencesStore.timelinePortSpan = count
    }

    private fun setLandscapeSpanCount(count: Int) {
        landscapeSpanCount = count
        if (shouldPersist) PreferencesStore.timelineLandSpan = count
    }

    /**
     * Reads the orientation on every call, so after a rotation it returns the other stored count
     * without any callback.
     */
    val spanCount: Int
        get() = if (orientation == Configuration.ORIENTATION_LANDSCAPE) landscapeSpanCount else portraitSpanCount

    companion object {
        private const val PORT_MIN_COUNT = 2
        private const val LAND_MIN_COUNT = 3
        private const val PORT_MAX_COUNT = 5
        private const val LAND_MAX_COUNT = 8
        private const val DEFAULT_SPAN_COUNT_PORT = 3
        private const val DEFAULT_SPAN_COUNT_LAND = 5
    }
}
