/*
 * Seeds three backend photos, one with a place name and one a video, then drives the toolbar
 * search. Typing a query fills the places list, and tapping its first suggestion fills the
 * SearchResultsView's timeline. After the query is cleared, each filter button fills that timeline
 * again. Every check reads the results adapter's snapshot through found, polled by settle until it
 * matches.
 */
package com.evsatro.evsatro.ui

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.evsatro.ui.photos.timeline.TimelineAdapter
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search from the Photos screen's toolbar: a query's suggestions, a suggestion's photos, the filters. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.photosearch"])
class PhotoSearchTest : PhotosTabEnv() {
    @Test
    fun aQuerysPlaceSuggestionShowsItsPhotosAndTheFiltersNarrowTheTimeline() {
        // The place name is what the query's place suggestion is matched against.
        val marmaris = photos.addPhoto(account, JAN_2023, false, 100, "Marmaris, Turkey")
        val video = photos.addPhoto(account, MAR_2023, true, 200, null)
        photos.addPhoto(account, MAR_2023 + DAY, false, 300, null)
        val activity = openPhotosTab()
        // Five rows: three photos under two month headers, since the last two photos fall in the
        // same month as MAR_2023.
        settle { activity.find<TimelineFragment>()?.getAdapter()?.itemCount == 5 }
        activity.findViewById<android.view.View>(R.id.toolbar_search).performClick()
        // Setting the text on the search input is what asks for suggestions; no key press is sent.
        activity.findViewById<EditText>(R.id.toolbar_input).setText("mar")
        val places = activity.findViewById<RecyclerView>(R.id.places_list)
        settle { places.findViewHolderForAdapterPosition(0) != null }
        places.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val results = activity.findViewById<SearchResultsView>(R.id.searchResultsView)
        // Rows whose id is 0 are dropped, so only the photos' backend ids are compared; rebuilt on
        // each call so every poll reads the adapter's latest snapshot.
        val found = { (results.findViewById<RecyclerView>(R.id.timeline_rv).adapter as TimelineAdapter).snapshot().filter { it?.id != 0L }.map { it!!.backendId } }
        settle { found() == listOf(marmaris.id) }
        assertEquals(listOf(marmaris.id), found())

        // The query is cleared before each filter so the filter's results are not narrowed by the
        // place.
        activity.findViewById<android.view.View>(R.id.toolbar_clear).performClick()
        activity.findViewById<android.view.View>(R.id.search_videos).performClick()
        settle { found() == listOf(video.id) }
        assertEquals(listOf(video.id), found())
        activity.findViewById<android.view.View>(R.id.toolbar_clear).performClick()
        activity.findViewById<android.view.View>(R.id.search_not_uploaded).performClick()
        // found is also empty before any results load, so the wait also needs the view to reach
        // the EMPTY state.
        settle { found().isEmpty() && results.state == com.evsatro.evsatro.ui.photos.utils.State.EMPTY }
        assertEquals(emptyList<String>(), found())
    }
}
