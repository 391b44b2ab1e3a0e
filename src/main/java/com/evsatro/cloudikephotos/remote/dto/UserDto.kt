/*
 * Holds a user account as Gson parses it: identity, locale, activity times, tenant and storage
 * sizes, later copied into UserItem by toUserItem.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * All parameters default to zero, empty or false, so Kotlin provides a no-argument constructor and
 * any key absent from the JSON keeps that default value.
 */
data class UserDto(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("role") val role: String = "",
    @SerializedName("created") val createdAt: Long = 0L,
    @SerializedName("updated") val updatedAt: Long = 0L,
    @SerializedName("lang") val language: String = "",
    @SerializedName("timezone") val timeZone: String = "",
    @SerializedName("region") val region: String = "",
    @SerializedName("is_active") val isActive: Boolean = false,
    @SerializedName("last_login") val lastLoginAt: Long = 0L,
    @SerializedName("last_activity") val lastActivityAt: Long = 0L,
    @SerializedName("deleted") val deletedAt: Long = 0L,
    @SerializedName("content_deleted") val contentDeletedAt: Long = 0L,
    @SerializedName("tenant_id") val tenantId: Long = 0L,
    @SerializedName("quota_size") val quotaSize: Long = 0L,
    @SerializedName("storage_size") val storageSize: Long = 0L,
)
