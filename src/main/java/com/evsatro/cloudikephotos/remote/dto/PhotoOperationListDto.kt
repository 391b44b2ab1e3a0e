/*
 * Gson model of one listing of photo operations under _embedded, with an optional next link under
 * _links.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * With no arguments it holds an empty list and a null next link.
 */
data class PhotoOperationListDto(
    @SerializedName("_embedded") val embedded: Embedded = Embedded(),
    @SerializedName("_links") val links: Links = Links(null),
) {
    data class Embedded(
        @SerializedName("operations") val operations: List<PhotoOperationDto> = emptyList(),
    )

    data class Links(
        @SerializedName("next") val next: LinkDto?,
    )
}
