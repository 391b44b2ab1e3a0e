package com.evsatro.evsatro.ui

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Browse the timeline by month, in the columns a pinch sets; pull to refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photostab"])
class PhotosTabTest : PhotosTabEnv() {
    /** Two fingers on the view going from `from` to `to` pixels apart (the first move starts the gesture), as its touch listener hears them. */
    private fun pinch(view: View, from: Float, to: Float) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(action: Int, count: Int, gap: Float) = MotionEvent.obtain(0, 0, action, count, props,
            Array(2) { MotionEvent.PointerCoords().apply { x = 400f + if (it == 0) -gap / 2 else gap / 2; y = 400f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        for (e in listOf(event(MotionEvent.ACTION_DOWN, 1, from), event(MotionEvent.ACTION_POINTER_DOWN or second, 2, from),
            event(MotionEvent.ACTION_MOVE, 2, (from + to) / 2), event(MotionEvent.ACTION_MOVE, 2, to), event(MotionEvent.ACTION_POINTER_UP or second, 2, to), event(MotionEvent.ACTION_UP, 1, to)))
            shadowOf(view).onTouchListener.onTouch(view, e)
    }

    @Test
    fun theTimelineShowsTheBackendsPhotosByMonthAndPullToRefreshReadsNewOnes() {
        val january = photos.addPhoto(account, JAN_2023, false, 100, null)
        val march = photos.addPhoto(account, MAR_2023, false, 200, null)
        val activity = openPhotosTab()
        settle { activity.find<TimelineFragment>()?.getAdapter()?.itemCount == 4 }
        val timeline = activity.find<TimelineFragment>()!!
        val (mar, jan) = listOf(MAR_2023, JAN_2023).map { TimelineDateFormatter.formatTimelineHeader(it) }
        assertEquals(listOf(mar, march.id, jan, january.id), timeline.rows())
        // the toolbar's Timeline and Albums read dark on the light bar, the inactive one lighter
        assertEquals(listOf(R.color.text_primary, R.color.text_secondary).map { activity.getColor(it) },
            listOf(R.id.toolbar_btn_left, R.id.toolbar_btn_right).map { activity.findViewById<TextView>(it).currentTextColor })
        assertEquals(3, timeline.getLayoutManager()!!.spanCount)
        pinch(timeline.requireView().findViewById(R.id.timeline_recycler), 600f, 300f)
        assertEquals(4, timeline.getLayoutManager()!!.spanCount)

        val april = photos.addPhoto(account, MAR_2023 + 30 * DAY, false, 300, null)
        val refresh = timeline.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener
        // A pull while the tab's own sync still runs is dropped, as the app does: pull again.
        settle(every = { pull.onRefresh() }) { timeline.getAdapter().itemCount == 6 }
        val apr = TimelineDateFormatter.formatTimelineHeader(april.createdOriginal)
        assertEquals(listOf(apr, april.id, mar, march.id, jan, january.id), timeline.rows())
        // The tab opened again keeps the columns set.
        val again = openPhotosTab()
        settle { again.find<TimelineFragment>()?.getLayoutManager() != null }
        assertEquals(4, again.find<TimelineFragment>()!!.getLayoutManager()!!.spanCount)
    }
}
