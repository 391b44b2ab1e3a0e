/*
 * Lists the kinds of result set a photo search can show.
 */
package com.evsatro.evsatro.ui.photos.search

enum class SearchResultsType {
    FILTERED_TIMELINE,
    SEARCH_TIMELINE,
    SEARCH_ALBUMS,
    SEARCH_TIMELINE_ALBUMS,
}
