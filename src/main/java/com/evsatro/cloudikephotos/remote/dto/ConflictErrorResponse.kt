package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

/** The body of a 409 answer to a storage create: the photo that already holds the same file. */
data class ConflictErrorResponse(
    @SerializedName("file") val file: File,
) {
    data class File(
        @SerializedName("photo") val photo: MediaItemDto,
    )
}
