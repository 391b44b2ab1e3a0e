/*
 * Passes timeline photo paging data to the search results view, and does nothing when the fragment
 * has no view or that view is missing.
 */
package com.evsatro.evsatro.ui.photos

import androidx.paging.PagingData
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

internal suspend fun PhotosHomeFragment.setupUi7Timeline(photos: PagingData<PhotoItem>) {
    view?.findViewById<SearchResultsView>(ViewIds.id.searchResultsView)?.setTimelineData(photos)
}
