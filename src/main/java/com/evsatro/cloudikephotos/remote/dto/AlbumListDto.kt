/*
 * Wraps one page of albums from a JSON response: the albums sit under _embedded and an optional
 * next link under _links.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class AlbumListDto(
    @SerializedName("_embedded") val embedded: Embedded = Embedded(),
    @SerializedName("_links") val links: Links = Links()
) {
    data class Embedded(
        @SerializedName("albums") val albums: List<AlbumDto> = emptyList()
    )

    data class Links(
        @SerializedName("next") val next: LinkDto? = null
    )
}
