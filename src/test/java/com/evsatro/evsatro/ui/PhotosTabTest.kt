package com.evsatro.evsatro.ui

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Browse the timeline by month; pull to refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photostab"])
class PhotosTabTest : PhotosTabEnv() {
    @Test
    fun theTimelineShowsTheBackendsPhotosByMonthAndPullToRefreshReadsNewOnes() {
        val january = photos.addPhoto(account, JAN_2023, false, 100, null)
        val march = photos.addPhoto(account, MAR_2023, false, 200, null)
        val activity = openPhotosTab()
        settle { activity.find<TimelineFragment>()?.getAdapter()?.itemCount == 4 }
        val timeline = activity.find<TimelineFragment>()!!
        val (mar, jan) = listOf(MAR_2023, JAN_2023).map { TimelineDateFormatter.formatTimelineHeader(it) }
        assertEquals(listOf(mar, march.id, jan, january.id), timeline.rows())

        val april = photos.addPhoto(account, MAR_2023 + 30 * DAY, false, 300, null)
        val refresh = timeline.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener
        // A pull while the tab's own sync still runs is dropped, as the app does: pull again.
        settle(every = { pull.onRefresh() }) { timeline.getAdapter().itemCount == 6 }
        val apr = TimelineDateFormatter.formatTimelineHeader(april.createdOriginal)
        assertEquals(listOf(apr, april.id, mar, march.id, jan, january.id), timeline.rows())
    }
}
