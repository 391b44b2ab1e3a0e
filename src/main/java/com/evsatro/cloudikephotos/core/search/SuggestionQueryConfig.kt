/*
 * Plain value holder for suggestion query language, minimum length and debounce time.
 */
package com.evsatro.cloudikephotos.core.search

data class SuggestionQueryConfig(
    val lang: String,
    val minQueryLength: Int,
    val debounceTime: Long
)
