/*
 * Converts the network-layer UserDto into the core UserItem by copying each of its sixteen
 * properties under the same name, with no conversion or validation of values.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.evsatro.cloudikephotos.core.data.dto.UserItem

/**
 * Zero and empty defaults from UserDto pass through unchanged.
 */
fun UserDto.toUserItem(): UserItem {
    return UserItem(
        id = id,
        name = name,
        role = role,
        createdAt = createdAt,
        updatedAt = updatedAt,
        language = language,
        timeZone = timeZone,
        region = region,
        isActive = isActive,
        lastLoginAt = lastLoginAt,
        lastActivityAt = lastActivityAt,
        deletedAt = deletedAt,
        contentDeletedAt = contentDeletedAt,
        tenantId = tenantId,
        quotaSize = quotaSize,
        storageSize = storageSize,
    )
}
