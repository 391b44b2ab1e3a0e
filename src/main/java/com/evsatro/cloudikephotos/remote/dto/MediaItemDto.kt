/*
 * Holds one media item read from JSON by Gson. Scalar fields fall back to zero or an empty string
 * when their keys are missing. The description, checksum, links, clientData and geo fields stay
 * null instead.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class MediaItemDto(
    @SerializedName(value = "id")
    var id: String = "",

    @SerializedName(value = "created")
    var createdAt: Long = 0L,

    @SerializedName(value = "updated")
    var updatedAt: Long = 0L,

    @SerializedName(value = "deleted")
    var deletedAt: Long = 0L,

    @SerializedName(value = "user_id")
    var userId: Long = 0L,

    @SerializedName(value = "description")
    var description: String? = null,

    @SerializedName(value = "created_original")
    var createdOriginal: Long = 0L,

    @SerializedName(value = "type")
    var mediaType: String = "",

    @SerializedName(value = "width")
    var width: Int = 0,

    @SerializedName(value = "height")
    var height: Int = 0,

    @SerializedName(value = "data_size")
    var dataSize: Long = 0L,

    @SerializedName(value = "checksum")
    var checksum: String? = null,

    @SerializedName(value = "_links")
    var links: Links? = null,

    @SerializedName(value = "client_data")
    var clientData: ClientDataDto? = null,

    @SerializedName(value = "geo")
    var geo: GeoDto? = null,
){
    /**
     * Holds up to three image link variants, image_preview, image_small and image_middle, and each
     * one is null when its key is absent.
     */
    data class Links(
        @SerializedName(value = "image_preview")
        var imagePreview: LinkDto? = null,

        @SerializedName(value = "image_small")
        var imageSmall: LinkDto? = null,

        @SerializedName(value = "image_middle")
        var imageMiddle: LinkDto? = null,
    )
}
