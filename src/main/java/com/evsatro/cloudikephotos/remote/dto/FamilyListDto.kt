package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

/** The user's families, as the families endpoint lists them. */
data class FamilyListDto(
    @SerializedName("_embedded") val embedded: Embedded = Embedded(),
) {
    data class Embedded(
        @SerializedName("families") val families: List<FamilyDto> = emptyList()
    )
}
