/*
 * Family state events: nothing pending, or a newly created family with its id and owner id.
 */
package com.evsatro.evsatro.ui.photos.family

sealed class FamilyEvent {
    object Idle : FamilyEvent()
    data class FamilyCreated(
        val familyId: Long,
        val familyOwnerId: Long,
    ) : FamilyEvent()
}
