/*
 * Three timeline kinds: unfiltered, filtered, or showing search results.
 */
package com.evsatro.evsatro.ui.photos.utils

enum class TimelineType {
    NOT_FILTERED, FILTERED, SEARCH
}
