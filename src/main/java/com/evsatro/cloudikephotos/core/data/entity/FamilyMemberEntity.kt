/*
 * Holds one family member, with the role kept as a raw string.
 */
package com.evsatro.cloudikephotos.core.data.entity

import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem

data class FamilyMemberEntity(
    val id: String,
    val name: String,
    val userId: Long,
    val familyId: String,
    val role: String,
) {
    /**
     * Copies the fields by position and turns the role string into FamilyMemberItem.Role through
     * Role.parse.
     */
    fun toFamilyMemberItem(): FamilyMemberItem = FamilyMemberItem(
        id,
        name,
        userId,
        familyId,
        FamilyMemberItem.Role.parse(role)
    )
}
