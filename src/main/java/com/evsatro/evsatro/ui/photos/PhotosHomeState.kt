/*
 * Lists the states that the photos home screen can be posted into.
 */
package com.evsatro.evsatro.ui.photos

enum class PhotosHomeState {
    SUGGESTIONS, SEARCH_RESULTS, NOT_SPECIFIED
}
