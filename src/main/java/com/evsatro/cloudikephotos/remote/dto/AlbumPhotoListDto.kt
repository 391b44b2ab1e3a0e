/*
 * Wraps a list of album photos from JSON, reusing MediaItemDto for each entry under
 * _embedded.items and keeping an optional next link under _links.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class AlbumPhotoListDto(
    @SerializedName("_embedded") val embedded: Embedded = Embedded(),
    @SerializedName("_links") val links: Links = Links()
) {
    data class Embedded(
        @SerializedName("items") val photos: List<MediaItemDto> = emptyList()
    )

    data class Links(
        @SerializedName("next") val next: LinkDto? = null
    )
}
