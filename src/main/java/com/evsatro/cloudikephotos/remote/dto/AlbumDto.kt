/*
 * Describes one album as Gson reads it from JSON; SerializedName maps each response key, including
 * the underscore-prefixed _embedded and _links objects, onto a Kotlin property.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, Kotlin emits a no-argument constructor, and keys missing
 * from the JSON keep these defaults.
 */
data class AlbumDto(
    @SerializedName("id") var id: String = "",
    @SerializedName("created") var createdAt: Long = 0L,
    @SerializedName("updated") var updatedAt: Long = 0L,
    @SerializedName("description") var description: String? = null,
    @SerializedName("type") var type: String = "",
    @SerializedName("items_count") var itemsCount: Int = 0,
    @SerializedName("first_photo_created") var firstPhotoCreatedAt: Long = 0L,
    @SerializedName("last_photo_created") var lastPhotoCreatedAt: Long = 0L,
    @SerializedName("shared_hash") var sharedHash: String? = null,
    @SerializedName("shared_edit") var isSharedForEdit: Boolean = false,
    @SerializedName("_embedded") var embedded: Embedded? = null,
    @SerializedName("_links") var links: Links? = null
) {
    data class Embedded(
        @SerializedName("cover_item") var cover: MediaItemDto
    )

    data class Links(
        @SerializedName("shared_link") val shared: LinkDto? = null
    )

}
