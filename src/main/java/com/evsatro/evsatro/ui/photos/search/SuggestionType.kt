/*
 * Names the three categories of search suggestion.
 */
package com.evsatro.evsatro.ui.photos.search

enum class SuggestionType {
    PLACES, ALBUMS, DATES
}
