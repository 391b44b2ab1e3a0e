/*
 * Feeds album search results into the search results view and reacts to the position value its
 * callback reports, but only while the search progress view is showing. A value of 1 opens that
 * single album. A larger value switches the home screen to the search results state. Any other
 * case leaves things unchanged.
 */
package com.evsatro.evsatro.ui.photos

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.paging.PagingData
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.vestel.cloud.R

internal suspend fun PhotosHomeFragment.setupUi14Albums(albums: PagingData<AlbumItem>) {
    view?.findViewById<SearchResultsView>(ViewIds.id.searchResultsView)
        ?.setAlbumsData(albums) { position ->
            // A single album result opens that album directly; more results show the search results state.
            if (view?.findViewById<View>(ViewIds.id.searchProgress).isVisible && position > 0) {
                // The progress view is hidden first, so later callbacks fail the visibility check
                // and return false until it is shown again.
                view?.findViewById<View>(ViewIds.id.searchProgress).setVisible(false)
                if (position == 1) {
                    // peek(0) reads the first loaded album without triggering a page load. When
                    // the position is 1, that album is the only result.
                    findNavController().navigate(
                        R.id.fragment_open_album,
                        bundleOf(
                            "album_item"
                                to view!!.findViewById<SearchResultsView>(ViewIds.id.searchResultsView)
                                .albumsAdapter?.peek(0)
                        )
                    )
                    // Runs 200 ms later on the main looper, after the navigation to the album has
                    // been issued.
                    Handler(Looper.getMainLooper()).postDelayed({
                        rootVM.showEmptySearchPlaceholder()
                    }, 200)
                } else {
                    toolbarPlaceholderLayout.setVisible(true)
                    rootVM.postHomeState(PhotosHomeState.SEARCH_RESULTS)
                    return@setAlbumsData false
                }
                // The lambda returns true only when it navigated. It returns false when it showed
                // the results or did nothing.
                return@setAlbumsData true
            }
            false
        }
}
