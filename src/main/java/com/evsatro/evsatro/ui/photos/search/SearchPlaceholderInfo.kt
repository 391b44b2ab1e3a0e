/*
 * Holds the text and icon resource id for a search placeholder.
 */
package com.evsatro.evsatro.ui.photos.search

data class SearchPlaceholderInfo(
    val placeholderStr: String,
    val placeholderIconResId: Int,
)
