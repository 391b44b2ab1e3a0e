/*
 * Four content states: empty, loading, has items, or failed.
 */
package com.evsatro.evsatro.ui.photos.utils

enum class State {
    EMPTY, LOADING, NOT_EMPTY, ERROR
}
