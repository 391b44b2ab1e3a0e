/*
 * Describes a media item's file content: name, MIME type, size and checksum, plus an optional
 * links block holding the data link.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class MediaItemContentDto(
    @SerializedName(value = "file_name")
    val fileName: String = "",

    @SerializedName(value = "mime")
    val mimeType: String = "",

    @SerializedName(value = "size")
    val size: Long = 0L,

    @SerializedName(value = "checksum")
    val checkSum: String = "",

    @SerializedName(value = "_links")
    val links: Links? = null,
) {
    /**
     * This block is null when _links is absent, and data inside it can also be null.
     */
    data class Links(
        @SerializedName(value = "data")
        var data: LinkDto? = null,
    )
}
