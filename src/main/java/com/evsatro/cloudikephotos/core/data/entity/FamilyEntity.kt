/*
 * Holds one family record, including its nullable invite hash and invite expiry, and turns it into
 * the FamilyItem type with every field passed through unchanged.
 */
package com.evsatro.cloudikephotos.core.data.entity

import com.evsatro.cloudikephotos.core.data.dto.FamilyItem

data class FamilyEntity(
    val id: String,
    val name: String,
    val ownerId: Long,
    val isOpened: Boolean,
    val sharedUserId: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val inviteHash: String?,
    val inviteExpiresAt: Long?,
) {
    /**
     * Arguments are positional, so they must follow FamilyItem's parameter order.
     */
    fun toFamilyItem() = FamilyItem(id, name, ownerId, isOpened, sharedUserId, createdAt, updatedAt, inviteHash, inviteExpiresAt)
}
