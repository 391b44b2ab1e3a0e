/*
 * Fetches the user's family and its members from the remote API and mirrors them in the local
 * database, as the body of a Completable. subscribe blocks on each request. When the server lists
 * no family, it clears the local data; otherwise it stores the first family and its members in one
 * transaction. Timeline and albums are notified when the family is removed or its id changes.
 * Anything thrown inside subscribe reaches subscribers as an error through Completable.create.
 */
package com.evsatro.cloudikephotos.core.family

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.FamilyDto
import com.evsatro.cloudikephotos.remote.dto.FamilyMembersResponse
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class FetchFamilyWithMembers(private val evsatroService: PhotosApi) : CompletableOnSubscribe {
    companion object {
        private fun applyFamilyUpdate(family: FamilyDto, members: FamilyMembersResponse, dao: FamilyDao) {
            // updateFamily returns true only for a different id, so a change to the name or
            // members alone does not notify timeline and albums.
            if (FamilyDaoHelper.updateFamily(family, members.data.members, dao)) {
                PhotoManager.familyTimeline.onFamilyChanged()
                PhotoManager.familyAlbums.onFamilyChanged()
            }
        }

    }

    override fun subscribe(emitter: CompletableEmitter) {
        val familiesResponse = with(evsatroService.getFamilies(
            PhotoManager.token,
            PhotoManager.getUserOrFamilyId(false)
        )) {
            withRetry().mapRestErrors().awaitResult()
        }
        // Only the first family in the response is used; any others are ignored.
        val family = familiesResponse.embedded.families.firstOrNull()
        with(PhotoManager.getDatabase(false)) {
            if (family == null) {
                // Listeners are notified here even when nothing was stored before.
                familyDao().clearFamilyAndMembers()
                PhotoManager.familyTimeline.onFamilyChanged()
                PhotoManager.familyAlbums.onFamilyChanged()
            } else {
                val membersResponse = with(evsatroService.getFamilyMembers(
                    PhotoManager.token,
                    PhotoManager.getUserOrFamilyId(false),
                    family.id
                )) {
                    withRetry().mapRestErrors().awaitResult()
                }
                // The transaction applies the deletes and inserts made by updateFamily together.
                runInTransaction {
                    applyFamilyUpdate(family, membersResponse, familyDao())
                }
            }
            // Reached only after both requests have returned and the database has been updated.
            emitter.onComplete()
        }
    }
}
