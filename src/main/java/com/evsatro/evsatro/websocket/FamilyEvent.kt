/*
 * Family events that the dispatcher hands to WebSocketManager; user-joined and deleted carry no
 * data, so they are singletons.
 */
package com.evsatro.evsatro.websocket

sealed class FamilyEvent : WebSocketEvent() {
    object FamilyUserJoined : FamilyEvent()

    /**
     * familyProfileId is filled from the message resource's shared_user_id.
     */
    data class FamilyCreated(
            val familyId: String,
            val familyProfileId: Long?,
    ) : FamilyEvent()

    data class FamilyMemberRevoked(
            val revokedUserId: Long?,
    ) : FamilyEvent()

    object FamilyDeleted : FamilyEvent()
}
