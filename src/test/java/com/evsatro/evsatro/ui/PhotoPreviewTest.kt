/*
 * Seeds the backend with two photos, opens the Photos tab, taps the newer photo on the timeline
 * and checks that the full-screen preview shows it. It then pages the preview's pager to the older
 * photo, which is a video, and checks the URL its player was given. Each wait goes through settle,
 * which advances the main looper until its condition holds or 30 seconds pass, so a timeout
 * surfaces at the assert after it.
 */
package com.evsatro.evsatro.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.preview.PreviewFragment
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.google.android.exoplayer2.ui.PlayerView
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The full-screen viewer opened from the timeline. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photopreview"])
class PhotoPreviewTest : PhotosTabEnv() {
    @Test
    fun aTappedPhotoOpensFullScreenSwipesToTheNextAndAVideoPlaysItsStreamLink() {
        val january = photos.addPhoto(account, JAN_2023, true, 100, null)
        val march = photos.addPhoto(account, MAR_2023, false, 200, null)
        val activity = openPhotosTab()
        // Four rows: a month header and a photo for each of the two months, newest first, so
        // adapter position 1 is the MAR_2023 photo.
        settle { activity.find<TimelineFragment>()?.getAdapter()?.itemCount == 4 }
        val rv = activity.find<TimelineFragment>()!!.requireView().findViewById<RecyclerView>(R.id.timeline_recycler)
        settle { rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle { activity.find<PreviewFragment>()?.currentItem != null }
        val preview = activity.find<PreviewFragment>()!!
        // The preview opens on the tapped photo, matched by backend id.
        assertEquals(march.id, preview.currentItem!!.backendId)

        // Page 1 of the pager is the next photo after the tapped one, the JAN_2023 video.
        preview.requireView().findViewById<ViewPager2>(R.id.preview_pager).setCurrentItem(1, false)
        settle { preview.currentItem?.backendId == january.id }
        // Kept as a lambda so each poll looks the page view up again by its tag instead of keeping
        // one found before its player was set.
        val player = { preview.view?.findViewWithTag<View>("View1")?.findViewById<PlayerView>(R.id.preview_exoplayer_view)?.player }
        settle { player()?.currentMediaItem != null }
        // The video plays from the backend's content path for its id.
        assertEquals(server.url() + "/content/" + january.id, player()!!.currentMediaItem!!.playbackProperties!!.uri.toString())
    }
}
