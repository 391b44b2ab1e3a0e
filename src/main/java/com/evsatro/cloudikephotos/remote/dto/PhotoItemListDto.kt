/*
 * One page of media items: the list from _embedded.items and a _links block holding the next link.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class PhotoItemListDto(
    @SerializedName(value = "_embedded")
    val embedded: Embedded = Embedded(),

    @SerializedName(value = "_links")
    val links: Links = Links(null),
) {
    data class Embedded(
        @SerializedName(value = "items")
        val items: List<MediaItemDto> = emptyList(),
    )
    /**
     * next has no default, so the outer class supplies Links(null); it is null when the response
     * carries no next link.
     */
    data class Links(
        @SerializedName(value = "next")
        val next: LinkDto?,
    )
}
