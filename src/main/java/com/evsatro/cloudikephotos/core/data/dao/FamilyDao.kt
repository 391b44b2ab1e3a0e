/*
 * Declares storage for one family and its members: inserts, a single family read, Rx streams of
 * both lists, and deletes. clearFamilyAndMembers is the one concrete method and chains two of the
 * abstract deletes.
 */
package com.evsatro.cloudikephotos.core.data.dao

import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity
import com.evsatro.logging.Logger
import io.reactivex.Observable

abstract class FamilyDao {
    abstract fun insertFamily(family: FamilyEntity)

    abstract fun insertMembers(members: List<FamilyMemberEntity>)

    abstract fun getFamily(): FamilyEntity?

    abstract fun observeFamilies(): Observable<List<FamilyEntity>>

    abstract fun observeMembers(): Observable<List<FamilyMemberEntity>>

    abstract fun deleteFamily()

    abstract fun deleteMembers()

    abstract fun deleteFamilyById(familyId: String)

    /**
     * Logs under the tag PhFamilyDao, then deletes members before the family row; neither delete
     * takes an id, so what gets cleared is set entirely by the implementing queries.
     */
    open fun clearFamilyAndMembers() {
        Logger.getDefaultLogger().info("PhFamilyDao", "Clearing family and members")
        deleteMembers()
        deleteFamily()
    }

    companion object
}
