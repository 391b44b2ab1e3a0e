/*
 * Holds one search-result photo's backend id, its original creation time and a cover flag.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class SearchResultPhotoEntity(
    val backendId: String,
    val createdOrigAt: Long,
    val isCover: Boolean,
)
