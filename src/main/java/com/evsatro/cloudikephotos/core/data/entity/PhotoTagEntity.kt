package com.evsatro.cloudikephotos.core.data.entity

/**
 * A row of album_search_result: the id of an album that matched a search.
 */
data class PhotoTagEntity(
    val albumId: String,
)
