/*
 * One member of a family. Any field missing from the JSON keeps its empty-string or zero default.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class FamilyMemberDto(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("user_id") val userId: Long = 0L,
    @SerializedName("role") val role: String = "",
)
