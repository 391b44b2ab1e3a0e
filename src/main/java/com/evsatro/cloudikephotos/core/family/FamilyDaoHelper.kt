/*
 * Replaces the stored family and its members with the ones given by the server and reports whether
 * the family's id changed. updateFamily reads the old family, deletes the members and then the
 * family, and inserts the new rows. Each new member is linked to the new family's id. The method
 * opens no transaction of its own; FetchFamilyWithMembers calls it inside runInTransaction.
 */
package com.evsatro.cloudikephotos.core.family

import com.evsatro.cloudikephotos.core.data.dao.FamilyDao
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity
import com.evsatro.cloudikephotos.remote.dto.FamilyDto
import com.evsatro.cloudikephotos.remote.dto.FamilyMemberDto
import com.evsatro.logging.Logger

object FamilyDaoHelper {
    private const val TAG = "PhFamilyDaoHlp"

    fun updateFamily(family: FamilyDto, members: List<FamilyMemberDto>, familyDao: FamilyDao): Boolean {
        Logger.getDefaultLogger().debug(TAG, "Updating family: $family, members: $members")

        // The old family is read before the deletes, because the id check at the end needs it.
        val oldFamily = familyDao.getFamily()
        val newFamily = family.toFamilyEntity()
        // Members take their familyId from the new family, whatever the member data holds.
        val newMembers = members.map { it.toFamilyMemberEntity(newFamily.id) }

        familyDao.deleteMembers()
        familyDao.deleteFamily()
        familyDao.insertFamily(newFamily)
        familyDao.insertMembers(newMembers)

        // The result is true when no family was stored before, because a null id never equals the
        // new id, or when the ids differ. For example, old id "a" and new id "a" give false even
        // if the name or members changed.
        return if (oldFamily?.id == family.id) {
            Logger.getDefaultLogger().debug(TAG, "Family not changed, id: ${family.id}")
            false
        } else {
            Logger.getDefaultLogger().debug(TAG, "Family has changed, old id: ${oldFamily?.id}, new id: ${family.id}")
            true
        }
    }

    private fun FamilyDto.toFamilyEntity(): FamilyEntity {
        return FamilyEntity(
            id, name, ownerId, isOpened, sharedUserId,
            createdAt, updatedAt, inviteHash, inviteExpiresAt
        )
    }

    private fun FamilyMemberDto.toFamilyMemberEntity(familyId: String): FamilyMemberEntity {
        return FamilyMemberEntity(id, name, userId, familyId, role)
    }
}
