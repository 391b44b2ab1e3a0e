/*
 * Holds one family record read from JSON by Gson, using read-only properties. Keys missing from
 * the response fall back to an empty string, zero or false.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class FamilyDto(
    @SerializedName(value = "id")
    val id: String = "",

    @SerializedName(value = "name")
    val name: String = "",

    @SerializedName(value = "updated")
    val updatedAt: Long = 0L,

    @SerializedName(value = "created")
    val createdAt: Long = 0L,

    @SerializedName(value = "invite_hash")
    val inviteHash: String? = null,

    @SerializedName(value = "invite_expires")
    val inviteExpiresAt: Long? = null,

    @SerializedName(value = "is_opened")
    val isOpened: Boolean = false,

    @SerializedName(value = "owner_id")
    val ownerId: Long = 0L,

    @SerializedName(value = "shared_user_id")
    val sharedUserId: Long = 0L,
)
