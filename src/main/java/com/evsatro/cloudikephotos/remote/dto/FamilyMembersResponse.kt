package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

/** The members of one family, as the family members endpoint lists them. */
data class FamilyMembersResponse(
    @SerializedName("_embedded") val data: Data = Data(),
) {
    data class Data(
        @SerializedName("members") val members: List<FamilyMemberDto> = emptyList()
    )
}
